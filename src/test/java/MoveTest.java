/*
 * JUnit tests that run Move through its command-line argument array against folders under a
 * temporary root, then check the resulting tree on disk. Each test builds a source and a
 * destination folder, fills the source, calls move() once and asserts on file contents, on what
 * exists and on symbolic link targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first so nested paths such as "scans/1/a.dcm" take one call; the
	 * returned path serves as a link target in the symlink test.
	 */
	private Path write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	public void movesTreeAndDeletesSkippedFolders() throws Exception {
		// The real path resolves any links in the temporary root, so the expected paths built from
		// it compare equal to paths read back from disk.
		Path root = tmp.getRoot().toPath().toRealPath();
		Path src = Files.createDirectory(root.resolve("build"));
		Path dest = Files.createDirectory(root.resolve("archive"));
		write(src.resolve("top.txt"), "top");
		write(src.resolve("scans/1/a.dcm"), "dcm");
		write(src.resolve("RAW/raw.dat"), "raw");
		write(src.resolve("QC/qc.txt"), "qc");

		new Move(new String[]{"--source", src.toString(), "--destination", dest.toString(), "--skip", "QC"}).move();

		assertEquals("top", read(dest.resolve("top.txt")));
		assertEquals("dcm", read(dest.resolve("scans/1/a.dcm")));
		assertFalse(Files.exists(src.resolve("top.txt")));
		assertFalse(Files.exists(src.resolve("scans/1/a.dcm")));
		// Only QC is passed to --skip, yet RAW must also be absent from both trees, so RAW is
		// expected to be dropped without being named.
		assertFalse(Files.exists(dest.resolve("RAW/raw.dat")));
		assertFalse(Files.exists(dest.resolve("QC/qc.txt")));
		assertFalse(Files.exists(src.resolve("RAW")));
		assertFalse(Files.exists(src.resolve("QC")));
	}

	@Test
	public void missingDestinationThrows() throws Exception {
		File src = tmp.newFolder("build");
		String missing = new File(tmp.getRoot(), "nope").getPath();
		try {
			new Move(new String[]{"--source", src.getPath(), "--destination", missing}).move();
			fail("expected an exception");
		} catch (Exception e) {
			// The message is compared exactly, spelling included, so any change to that text in
			// Move fails this test.
			assertEquals("Session Directory doesnt exist at " + missing, e.getMessage());
		}
	}

	@Test
	public void symlinksKeepTheirNames() throws Exception {
		Path root = tmp.getRoot().toPath().toRealPath();
		Path src = Files.createDirectory(root.resolve("build"));
		Path dest = Files.createDirectory(root.resolve("archive"));
		Path outside = write(root.resolve("outside.txt"), "out");
		write(src.resolve("top.txt"), "top");
		Files.createSymbolicLink(src.resolve("alias.txt"), src.resolve("top.txt"));
		Files.createSymbolicLink(src.resolve("ext.txt"), outside);

		// single-dash long forms and a trailing separator on the source
		new Move(new String[]{"-source", src + File.separator, "-destination", dest.toString()}).move();

		Path alias = dest.resolve("alias.txt");
		Path ext = dest.resolve("ext.txt");
		// Polls up to 100 times at 50 ms, about five seconds in all, until both links exist, so
		// links that appear after move() returns are still seen.
		for (int i = 0; i < 100 && !(Files.isSymbolicLink(alias) && Files.isSymbolicLink(ext)); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.isSymbolicLink(alias));
		// A link to a file inside the source must be retargeted to that file's new place under the
		// destination.
		assertEquals(dest.resolve("top.txt"), Files.readSymbolicLink(alias));
		assertEquals("top", read(alias));
		assertTrue(Files.isSymbolicLink(ext));
		// A link to a file outside the source keeps its original absolute target.
		assertEquals(outside, Files.readSymbolicLink(ext));
	}
}
