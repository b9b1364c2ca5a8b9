/*
 * Static helpers over file-system paths for checking existence, creating an empty file, deleting a
 * file or a whole directory tree, and copying a single file or a directory tree. foldercopy walks
 * the source tree recursively and hands each regular file to filecopy with overwrite forced on.
 * Most failures come back as a false result with a console message, but the copy methods can still
 * throw IOException when closing streams.
 */
package org.valtatec.commons.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHelper {
	
	public static Boolean fileExist(String target) {
		File file = new File(target);
		
		// True for directories as well as files, since File.exists does not tell them apart.
		if(file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean fileMake(String target) {
		boolean rtn = false;
		
		File file = new File(target);
		// Any existing path, even a directory, counts as success and is left untouched.
		if(file.exists()) {
			return true;
		} else {
			try {
				// A missing parent directory makes this throw, so the method returns false.
				file.createNewFile();
				rtn = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return rtn;
	}
	
	public static void fileDelete(String target) {
		File file = new File(target);
		file.delete();
		
		return;
	}
	
	public static boolean folderDelete(String target) {
		try {
			File file = new File(target);
			if(file.exists()) {
				if(file.isDirectory()) {
					// Children are removed depth-first because File.delete fails on a non-empty
					// directory; a null listing throws and ends in the catch with false.
					for(File child : file.listFiles()) {
						FileHelper.folderDelete(child.getPath());
					}
				}
				return file.delete();
			} else {
				// A path that does not exist cannot be deleted, so this yields false.
				return file.delete();
			}
		} catch(Exception e) {
			System.out.println("Fail to folderDelete : target="+target);
		}
		return false; 
	}
	
    public static boolean filecopy(String source, String target, boolean overwrite) throws IOException {
    	return filecopy(new File(source), new File(target), overwrite); 
    }
	
    public static boolean filecopy(File source, File target, boolean overwrite) throws IOException {
		FileInputStream input = null;
		FileOutputStream output = null;
		boolean rtn = true;
		
		try {
            if(!source.exists()) {
            	return false;
            }
			
            if(!overwrite && target.exists()) {
            	return false;
            }
            
			input = new FileInputStream(source);
			// Opening the output stream truncates an existing target before any bytes are copied.
			output = new FileOutputStream(target);
			FileChannel inputChannel = input.getChannel();
			FileChannel outputChannel = output.getChannel();
			
			long size = inputChannel.size();
			// One transferTo call may move fewer bytes than asked, e.g. over 2 GB.
			long position = 0;
			while(position < size) {
				long count = inputChannel.transferTo(position, size - position, outputChannel);
				// A zero count stops the loop so it cannot spin forever, for example when the
				// source shrinks after its size was read.
				if(count <= 0) break;
				position += count;
			}
			
			outputChannel.close();
			inputChannel.close();
			output.close();
			input.close();
			
		} catch(Exception e) {
			System.out.println("Fail to faile copy : source("+source.getName()+"), target("+target.getName());
			rtn = false;
		} finally {
			// The streams are closed again here so they are released when the copy fails part-way;
			// an IOException from these closes reaches the caller.
			if(output != null) output.close();
			if(input != null) input.close();
		}
		return rtn;
    }
    
    public static boolean foldercopy(String source, String target, boolean overwrite) throws IOException {
    	boolean rtn = true;
    	
    	File sourceFile = new File(source);
    	File targetFile = new File(target);
    	
        if(!sourceFile.exists()) {
        	return false;
        }
		
        // The overwrite check applies only to the top-level target, because every nested call
        // passes true.
        if(!overwrite && targetFile.exists()) {
        	return false;
        }

        if(!targetFile.exists() || !targetFile.isDirectory()) {
        	targetFile.mkdirs();
        }
    	
        if(sourceFile.isDirectory()) {
        	for(File fitem : sourceFile.listFiles()) {
        		String nTarget = target;
        		if(fitem.isDirectory()) {
        			// append the part of the sub-directory path that follows the source path
        			nTarget = target + fitem.getAbsolutePath().substring(sourceFile.getAbsolutePath().length());
        		}
        		
        		// Because of &=, one failed item makes the result false, but the rest of the tree
        		// is still copied.
        		rtn &= foldercopy(fitem.getAbsolutePath(), nTarget, true);
        	}
        } else if(sourceFile.isFile()) {
        	if(targetFile.isDirectory()) targetFile = new File(target + "/" + sourceFile.getName());
        	rtn = filecopy(sourceFile, targetFile, true);
        }
    	
    	return rtn;
    }

}
