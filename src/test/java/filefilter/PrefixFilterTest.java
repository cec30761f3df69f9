/*
 * Checks that PrefixFilter, used as a filename filter, keeps only names starting with "geo".
 * "my-geo.dat" shows that "geo" later in a name does not count.
 */
package filefilter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PrefixFilterTest {
    @Test
    public void listsOnlyNamesWithThePrefix() throws Exception {
        File dir = Files.createTempDirectory("assets").toFile();
        for (String name : new String[] {"geoip.dat", "geosite.dat", "config.json", "my-geo.dat"}) {
            new File(dir, name).createNewFile();
        }
        String[] names = dir.list(new PrefixFilter("geo"));
        // File.list gives no fixed order, so the names are sorted first.
        Arrays.sort(names);
        assertEquals(Arrays.asList("geoip.dat", "geosite.dat"), Arrays.asList(names));
    }
}
