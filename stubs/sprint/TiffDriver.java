// Stand-in for the document-to-TIFF printer driver behind SPrint. It converts nothing: it writes the
// document's bytes as the tif file and answers 0, or 1 when the document cannot be read.
package sprint;

import java.nio.file.Files;
import java.nio.file.Path;

public class TiffDriver {
	public static int print(String doc, String tif) {
		try {
			Files.write(Path.of(tif), Files.readAllBytes(Path.of(doc)));
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
}
