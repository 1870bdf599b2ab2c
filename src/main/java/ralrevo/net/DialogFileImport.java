/*
 * Imports named points from a KML or KMZ file chosen in the file browser and appends them to the
 * marks stored in settings. A fresh start opens the browser, and its result picks an importer by
 * extension. Each importer feeds KML documents to processKML, which collects marks in a shared
 * list, and saveMarks then writes them and finishes. Errors and the chosen path are shown in the
 * status text instead of ending the activity.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import items.Converter;
import items.MarkItem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DialogFileImport extends Activity {
	private Resources res;
	private Settings settings;
	
	public TextView message;
	public TextView status;
	
	private ArrayList<MarkItem> marks;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        res = getResources();
        marks = new ArrayList<MarkItem>();
        
		status = (TextView)findViewById(R.id.textStatus);
		message = (TextView)findViewById(R.id.textMessage);
		
		status.setText("");
		
		settings = new Settings(this);
		
		// Only a fresh start launches the browser, so recreating the activity does not open it a
		// second time.
		if (savedInstanceState == null) onBrowse();
	}
	
	public void onBrowse() {
		Intent i = new Intent(this, DialogFileBrowser.class);
		startActivityForResult(i,1);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result cancels and finishes, including a cancel from the browser.
		if (resultCode==RESULT_OK) {
			if (requestCode==1) {
				if (data.hasExtra("file")) {
					String filename = data.getStringExtra("file");
					status.setText(filename);
					
					String extension = "";
					// Case-sensitive match on the text after the last dot, as in the browser.
					String[] filenameArray = filename.split("\\.");
					if (filenameArray.length > 1) {
						extension = filenameArray[filenameArray.length - 1];
					}

					if (extension.compareTo("kmz")==0) importKMZ(filename);
					else if (extension.compareTo("kml")==0) importKML(filename);
					else if (extension.compareTo("gpx")==0) importGPX(filename);
					
					// Runs after the importer returns, even after an error; if no marks were
					// collected, the activity stays open showing the status text.
					saveMarks();
				}
			}
		} else {
			// CANCELED
			
			Intent intent=new Intent();
	        setResult(RESULT_CANCELED, intent);
	        finish();
		}
	}
	
	public void importKML(String filename) {
		try {
			FileInputStream fin = new FileInputStream(filename);
			InputSource inputSource = new InputSource(fin);
			processKML(inputSource);
			fin.close();
		}
		catch(Exception e) {
			status.setText(e.toString());
		}		
	}
	
	public void importKMZ(String filename) {
		ZipInputStream zin = null;
		try {
			
			FileInputStream fin = new FileInputStream(filename);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					String extension = "";
					String[] filenameArray = ze.getName().split("\\.");
					if (filenameArray.length > 1) {
						extension = filenameArray[filenameArray.length - 1];
					}

					// Every KML entry in the archive is parsed, so marks from several documents
					// are combined.
					if (extension.compareTo("kml")==0) {
						// LOAD KML FILE
						// the parser closes its stream: it gets one that leaves the archive open
						InputSource inputSource = new InputSource(new FilterInputStream(zin) {
							public void close() {
							}
						});
						processKML(inputSource);
					}

					// Skips the rest of the entry so that getNextEntry starts at the next one.
					zin.closeEntry();
				}
			}
			zin.close();			
		}
		catch(Exception e) {
			status.setText(e.toString());
		}		
		finally {
			if (zin != null) try { zin.close(); } catch (Exception e) {}
		}
	}

	public void importGPX(String filename) {
	}
	
	/**
	 * Adds a mark for each Placemark that has a name child and a Point/coordinates child; others
	 * are skipped. An exception ends the loop but keeps the marks already added.
	 */
	public void processKML(InputSource input) {
		status.setText("KML here");
		
		 try {
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 factory.setNamespaceAware(true);
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 // never load external entities or DTDs referenced by the file
			 builder.setEntityResolver(new EntityResolver() {
				 public InputSource resolveEntity(String publicId, String systemId) {
					 return new InputSource(new StringReader(""));
				 }
			 });
			 Document document = builder.parse(input);
			 
			 XPath xpath = XPathFactory.newInstance().newXPath();
			 
	         // Matching on name() ignores namespace URIs, so unprefixed KML elements match without
	         // a namespace context, while prefixed names such as "kml:Placemark" do not.
	         NodeList nodes = (NodeList) xpath.evaluate("//*[name()='Placemark']", document, XPathConstants.NODESET);
	         for(int i=0;i<nodes.getLength(); i++) {
	        	 Node node = nodes.item(i);
	        	 NodeList names = (NodeList) xpath.evaluate("*[name()='name']", node, XPathConstants.NODESET);
	        	 NodeList coords = (NodeList) xpath.evaluate("*[name()='Point']/*[name()='coordinates']", node, XPathConstants.NODESET);
	        	 
	        	 if ((names.getLength()>0) && (coords.getLength()>0)) {
	        		 String name = names.item(0).getTextContent();
	        		 // KML coordinates read longitude, latitude and optional altitude:
	        		 // "10.5,53.2,0" yields latitude 53.2 and longitude 10.5. Trimming removes
	        		 // surrounding whitespace first.
	        		 String[] coordArray = coords.item(0).getTextContent().trim().split(",");
	        		 // An empty name becomes the generic mark label.
	        		 if (name.compareTo("")==0) {
	        			 name = res.getString(R.string.mark);
	        		 }
	        		 
	        		 if (coordArray.length>=2) {
	        			 MarkItem item = new MarkItem();
	        			 item.setName(name);
	        			 item.setLatitude(Converter.stringToDouble(coordArray[1]));
	        			 item.setLongitude(Converter.stringToDouble(coordArray[0]));
	        			 marks.add(item);
	        		 }
	        	 }
	        }
	      }
	      catch(Exception e) {
	    	  status.setText(e.toString());
	      }
	}
	
	/**
	 * Loads the stored list, appends the new marks after it, saves the whole list and returns
	 * RESULT_OK; with no marks nothing is saved.
	 */
	private void saveMarks() {
		if (marks.size()>0) {
			ArrayList<MarkItem> savedlist = settings.loadMarks();
			for (int idx=0; idx<marks.size();idx++) {
				savedlist.add(marks.get(idx));
			}
			settings.saveMarks(savedlist);
			
			Intent intent=new Intent();
	        setResult(RESULT_OK, intent);
	        finish();
		}
	}
	
}
