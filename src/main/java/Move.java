/*
 * Moves the contents of a source directory tree into an existing destination directory, then
 * recreates its symbolic links there. The constructor parses command-line options into the source
 * path, the destination path and a set of folder names to skip. move() then records the symlinks,
 * copies each regular file across and deletes it, and creates the matching links. Destination
 * paths are built by replacing the source path text inside each file path, so both paths must be
 * set before move() runs.
 */
import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class Move {

	/**
	 * Only the keys matter: folders with these names are deleted instead of moved.
	 */
	Hashtable skipList;
	/**
	 * Maps each symlink's absolute file to its canonical target; it is filled by findSymlinks
	 * before anything moves.
	 */
	Hashtable symlinkFiles;
	String buildDir;
	String sessionArchivePath;
	
	// Methods
	public Move( String[] argv ) {

		if ((argv == null) || (argv.length < 2)) {
			printUsage();
			System.exit(1);
		}

		skipList = new Hashtable();
		symlinkFiles = new Hashtable();
		
		LongOpt[] longopts = new LongOpt[4];
		
		longopts[0] = new LongOpt("help",LongOpt.NO_ARGUMENT,null,'h');
		longopts[1] = new LongOpt("source",LongOpt.REQUIRED_ARGUMENT,null,'s');
		longopts[2] = new LongOpt("destination",LongOpt.REQUIRED_ARGUMENT,null,'d');
		longopts[3] = new LongOpt("skip",LongOpt.REQUIRED_ARGUMENT,null,'k');
		
		// The last argument enables long-only mode, so single-dash long names such as -source are
		// accepted, as the usage text shows.
		Getopt g = new Getopt( "Move", argv, "s:d:k:h;", longopts, true );
		
		g.setOpterr(false);
		
		int c;
		while ((c = g.getopt()) != -1) {
	
			switch (c) {
			case 's':
				buildDir = g.getOptarg();
				// The trailing separator is stripped so the path replacement lines up, for example
				// "/build/" becomes "/build" and "/build/x" maps to "/archive/x".
				if (buildDir.endsWith(File.separator)) {
					buildDir = buildDir.substring( 0, (buildDir.length() - File.separator.length()) );
				}
				break;
				
			case 'd':
				sessionArchivePath = g.getOptarg();
				if (sessionArchivePath.endsWith(File.separator)) {
					sessionArchivePath = sessionArchivePath.substring( 0, (sessionArchivePath.length() - File.separator.length()) );
				}
				break;
				
			case 'h':
				printUsage();
				break;
				
			case 'k':
				skipList.put(g.getOptarg(), "SKIP");
				break;

			default:
				break;
			}
		}
		
		// Ensures a folder named RAW is always skipped, whatever -skip values were given.
		if ((skipList.size() == 0) || (! skipList.containsKey("RAW"))) {
			skipList.put("RAW", "SKIP");
		}
			
	}

	public void move() throws IOException, FileNotFoundException, Exception {

		File src  = new File(buildDir);
		File dest = new File(sessionArchivePath);
		
		if (! dest.exists()) {
			throw new Exception("Session Directory doesnt exist at " + sessionArchivePath );
		}
		
		// Symlinks must be recorded first, so that moveDirContents leaves them in place and
		// createSymlinks can rebuild them.
		findSymlinks(src);
		
		moveDirContents(src, dest);

		// Create symlinks in the new directory if there are any
		createSymlinks();

	}
	
	private void createSymlinks() {
		
		Enumeration enume = symlinkFiles.keys();

		while (enume.hasMoreElements()) {
			
			File absFile = (File)enume.nextElement();
			File canonFile = (File)symlinkFiles.get(absFile);
			String absPath = absFile.getPath();
			String canonicalPath = canonFile.getPath();

			// A target inside the source tree is redirected into the destination, so /build/a ->
			// /build/b becomes /archive/a -> /archive/b; any other target is kept as it is.
			if (canonicalPath.startsWith(buildDir)) {
				String newCanonFile = StringUtils.replace(canonicalPath, buildDir, sessionArchivePath);
				String newabsFile = StringUtils.replace(absPath, buildDir, sessionArchivePath);
				try {
					Runtime.getRuntime().exec(new String[]{"ln","-s",newCanonFile,newabsFile}, null, null); 
				} catch (IOException e) {
		
				}
			} else {
			
				try {
					String newabsPath = StringUtils.replace(absPath, buildDir, sessionArchivePath);
					Runtime.getRuntime().exec(new String[]{"ln","-s",canonicalPath,newabsPath}, null, null); 
				} catch (IOException e) {

				}

			}
			// The old link is removed at JVM exit; it is registered after the folders, so it is
			// deleted before them and they can be empty by then.
			absFile.deleteOnExit();
		}
		
	}

	private void findSymlinks(File src) throws IOException {
		
		if (src.isDirectory()) {	
				// An entry counts as a symlink when its canonical and absolute forms differ; a
				// linked directory is recorded without descending into it.
				if (src.getCanonicalFile().equals(src.getAbsoluteFile())) {
					File[] files = src.listFiles();
					for (int i=0; i < files.length; i++ ) {
						findSymlinks( files[i] );
					}
				} else {
					symlinkFiles.put(src.getAbsoluteFile(),src.getCanonicalFile());
				}
		} else {
			if (! src.getCanonicalFile().equals(src.getAbsoluteFile())) {
				symlinkFiles.put(src.getAbsoluteFile(),src.getCanonicalFile());
			}
		}
		
	}

private boolean isSymlink( File f ) {
		
		boolean rtn = false;
		if (symlinkFiles.containsKey( f.getAbsoluteFile() )) {
			rtn = true;
		} 
		return rtn;
		
	}


	private void moveDirContents( File src, File dest ) throws FileNotFoundException, IOException {
		
		System.out.println("Processing Folder " + src.getPath() + " " + src.getName() );
		// Skip if it's in the skiplist
		if ((src.isDirectory()) && (skipList.containsKey( src.getName() ))) {
			// Only direct children are deleted, so a non-empty subfolder fails to delete, and then
			// the folder itself fails too, each failure printing a message.
			File[] files = src.listFiles();
			for ( int i=0; i < files.length; i++ ) {
				File f = files[i];
				if (! f.delete()) {
					System.out.println( "Couldnt delete " + f.getAbsolutePath() );
				}
			}
			if (! src.delete()) {
				System.out.println( "Couldnt delete " + src.getPath() );
			}
			System.out.println("Skipping " + src.getPath());
			return;
		} else {
			
			File[] files = src.listFiles();
			
			// Deletion at exit runs in reverse registration order, so deeper folders, registered
			// later, are removed before their parents.
			src.deleteOnExit();
			
			for (int i=0; i < files.length; i++) {
				
				File f = files[i];
				
				// Dont move symlinks
				if (! isSymlink( f ) ) {
					String file_name = f.getName();
					// The target is derived from the source folder's path rather than from dest,
					// by swapping the source prefix for the destination.
					File destSub = new File( StringUtils.replace(src.getPath(), buildDir, sessionArchivePath) + File.separator + file_name );
				
					if (f.isDirectory()) {
						if (! destSub.exists() ) {
							destSub.mkdirs();
						}
						moveDirContents( f, destSub );
					} else {
						moveFile( f, destSub );
					}
				}
			}
			
		}
		
	}

	
	private void moveFile( File src, File dest ) throws FileNotFoundException, IOException {

		System.out.print("Moving  " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() );

		if (! isSymlink( src ) ) {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			// Copies in 1024-byte chunks, then deletes the source.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}

			in.close();
			out.close();
			if (! src.delete()) {
				System.out.println( "Couldnt delete " + src.getPath() );
			}
			System.out.println(".......OK");
		}

	}
	
	public static void main(String[] argv) {
		
		try {

			Move mv = new Move(argv);
			
			mv.move();
			
			System.out.println("Move complete");
			// Exit status is 0 on success and 1 after any exception.
			System.exit(0);

		} catch (Exception e) {
			System.out.println( e.getClass() + " .... " );
			e.printStackTrace();
			System.exit(1);
		}
		
	}
	
	public void printUsage() {
		
		System.out.println("Usage: Move options");
		System.out.println("-h<help>");
		System.out.println("-source<the directory from which contents are to be moved>");
		System.out.println("-destination<the directory into which contents are to be moved>");
		System.out.println("-skip<list folder names which are NOT to be moved");
		
	}

}
