/*
 * Parses update descriptions from property text and checks what they yield for a given installed
 * version. The tests cover the files newer than that version, URLs resolved beside update.conf,
 * destinations taken from the right of '=' when there is one, the last version and the joined
 * messages. Destinations leaving the install folder are refused.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.PropertyResourceBundle;

import org.junit.Test;

public class UpdateInformationsTest {
	private static UpdateInformations parse(URL base, String conf) throws IOException {
		return UpdateInformations.parseResourceBundle(base, new PropertyResourceBundle(new StringReader(conf)));
	}

	@Test
	public void listsNewerFilesBesideUpdateConfLastVersionAndMessages() throws Exception {
		URL base = new URL("http://host/upd/update.conf");
		UpdateInformations infos = parse(base, "2.files=a.jar, lib/b.jar\n2.message=Two|second line\n"
				+ "3.files=a.jar, c-3.txt=conf/c.txt\n3.message=Three\n");
		// From version 1, version 2 brings a.jar and lib/b.jar and version 3 brings a.jar and
		// c-3.txt; a.jar is kept once, giving 3 files.
		UpdateAvailableFile[] files = infos.getFilesToDownload(base, 1);
		assertEquals(3, files.length);
		assertEquals("http://host/upd/a.jar", files[0].getURL().toString());
		assertEquals("a.jar", files[0].getFilePath());
		assertEquals("http://host/upd/c-3.txt", files[1].getURL().toString());
		assertEquals("conf/c.txt", files[1].getFilePath());
		assertEquals("http://host/upd/lib/b.jar", files[2].getURL().toString());
		assertEquals("lib/b.jar", files[2].getFilePath());
		// a.jar is listed at 2 and 3: it stays newer than 2
		assertEquals(2, infos.getFilesToDownload(base, 2).length);
		assertEquals(0, infos.getFilesToDownload(base, 3).length);
		assertEquals(3, infos.getLastVersion());
		// Messages come newest first, each followed by "\n--\n", and '|' becomes a line break.
		assertEquals("Three\n--\nTwo\nsecond line\n--\n", infos.getMessages(1));
		// Without any message key the result is an empty string, not null.
		assertEquals("", parse(base, "2.files=a.jar\n").getMessages(1));
	}

	@Test
	public void refusesDestinationsOutsideInstallFolder() throws Exception {
		URL base = new URL("http://host/upd/update.conf");
		// One path climbs out through "..", the other is absolute.
		for (String entry : new String[] {"a=../b", "a=/tmp/b"}) {
			UpdateInformations infos = parse(base, "2.files=" + entry);
			// Parsing accepts the entry; only listing the files throws.
			assertThrows(entry, UpdateException.class, () -> infos.getFilesToDownload(base, 1));
		}
	}
}
