package items;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a file incrementally. `uploaded` chars are skipped, and each char read is counted,
 * newlines included only when present in the file.
 */
public class FileReadFollower {
	
	public String filename;
	public int uploading;
	public int uploaded;
	public FileReadFollower (String name){
		this.filename = name;
		this.uploading = 0;
		this.uploaded = 0;
	}
	
	public String Read(){
		StringBuilder temp_text = new StringBuilder();
		File localFile = new File(filename);
		int temp_uploadingcount = 0;
		this.uploading = 0;
		if (localFile.exists()) {
			// On a read error the call returns empty text with a zero count, so a following
			// Uploaded() call does not move the offset.
			try (BufferedReader reader = new BufferedReader(new FileReader(localFile))) {
				reader.skip(uploaded);
				int c;
				while ((c = reader.read()) != -1) {
					temp_text.append((char) c);
					temp_uploadingcount++;
				}
			} catch (IOException e) {
				temp_uploadingcount = 0;
				temp_text = new StringBuilder();
			}
		}
		uploading = temp_uploadingcount;
		return temp_text.toString();
	}

	/**
	 * Commits the count from the last Read, so the next Read starts after it.
	 */
	public void Uploaded(){
		uploaded = uploaded + uploading;
		uploading = 0;
	}
	
}
