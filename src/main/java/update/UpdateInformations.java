/*
 * Holds an update description parsed from properties keys of the form "<version>.files" and
 * "<version>.message". parseResourceBundle is the only way to build an instance: it fills a map
 * from file entry to the highest version listing it and a map from version to message text.
 * getFilesToDownload then picks entries newer than a local version, getLastVersion reports the
 * highest file version, and getMessages joins the messages newer than the local version.
 */
package update;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class UpdateInformations {
	/**
	 * Sorted by entry text, so files come out in name order; an entry may have the form
	 * "source=destination".
	 */
	private final SortedMap<String, Integer> availableFilesMap = new TreeMap<String, Integer>();
	private final SortedMap<Integer,String> versionMessages = new TreeMap<Integer,String>();

	private UpdateInformations(){}

	public UpdateAvailableFile[] getFilesToDownload(URL baseURL,int currentVersion) throws UpdateException{
		try {
			List<UpdateAvailableFile> list = new ArrayList<UpdateAvailableFile>();
			for(Map.Entry<String, Integer> en : this.availableFilesMap.entrySet()){
				String fileEntry = en.getKey();
				Integer version = en.getValue();
				String srcFilePath = fileEntry;
				String dstFilePath = fileEntry;
				// Splits at the first "=": "lib/a.jar=b/a.jar" gives source "lib/a.jar" and
				// destination "b/a.jar".
				if(srcFilePath.indexOf("=")>=0){
					dstFilePath = srcFilePath.substring(srcFilePath.indexOf("=")+1);
					srcFilePath = srcFilePath.substring(0,srcFilePath.indexOf("="));
				}
				// Destinations are checked for every entry, not only the newer ones, so a single
				// bad path fails the whole call.
				if(!isRelativeInnerPath(dstFilePath)){
					throw new UpdateException("Invalid destination path : ["+dstFilePath+"]");
				}
				if(version>currentVersion){
					list.add(new UpdateAvailableFile(baseURL, version, srcFilePath, dstFilePath));
				}
			}
			return list.toArray(new UpdateAvailableFile[0]);
		} catch (MalformedURLException e){
			throw new UpdateException("Can't build URL : "+e.getMessage());
		}
	}

	private static boolean isRelativeInnerPath(String path){
		if(new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")){
			return false;
		}
		// Splits on slash or backslash, so "lib/../x.jar" and "lib\..\x.jar" are both rejected
		// while "lib/x.jar" passes.
		for(String part : path.split("[/\\\\]")){
			if(part.trim().equals("..")){
				return false;
			}
		}
		return true;
	}

	public int getLastVersion(){
		// Returns -1 when no file entries were parsed.
		int maxVersion=-1;
		for(Integer version : this.availableFilesMap.values()){
			if(version>maxVersion){
				maxVersion=version;
			}
		}
		return maxVersion;
	}

	public String getMessages(int currentVersion){
		StringBuilder sb = new StringBuilder();
		// With no messages, lastVersion equals currentVersion, the loop does not run and the
		// result is "".
		int lastVersion = versionMessages.isEmpty() ? currentVersion : versionMessages.lastKey();
		// Walks down from the newest message; messages {3:"a|b", 5:"c"} with currentVersion 2 give
		// "c\n--\na\nb\n--\n".
		for(int v=lastVersion;v>currentVersion;v--){
			Integer key=Integer.valueOf(v);
			if(this.versionMessages.containsKey(key)){
				String message = this.versionMessages.get(key);
				StringTokenizer st = new StringTokenizer(message, "|");
				while(st.hasMoreTokens()){
					sb.append(st.nextToken());
					sb.append("\n");
				}
				sb.append("--\n");
			}
		}
		return sb.toString();
	}

	private static void parseFilesKey(UpdateInformations result, Integer version,
			String filesName) {
		StringTokenizer st = new StringTokenizer(filesName, ",");
		while(st.hasMoreTokens()){
			String fileName = st.nextToken().trim();
			// A file listed under several versions keeps the highest one, whatever order the keys
			// arrive in.
			if (result.availableFilesMap.containsKey(fileName)){
				Integer registered = result.availableFilesMap.get(fileName);
				if(version>registered){
					result.availableFilesMap.put(fileName,version);
				}
			} else {
				result.availableFilesMap.put(fileName,version);
			}
		}
	}

	private static void parseMessageKey(UpdateInformations result, Integer version,
			String message) {
		result.versionMessages.put(version, message);
	}

	public static UpdateInformations parseResourceBundle(URL baseURL,
			PropertyResourceBundle prb) {
		UpdateInformations result = new UpdateInformations();
		Enumeration<String> keys = prb.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Only the first dot splits the key, so "3.x.files" has sub key "x.files" and is
			// reported as unknown.
			int iPoint = key.indexOf(".");
			if(iPoint<0){
				System.out.println("Badly formatted key : ["+key+"]");
			} else {
				String versionIdStr = key.substring(0, iPoint);
				String subKeyStr = key.substring(iPoint+1);
				Integer versionId;
				try {
					versionId = Integer.valueOf(versionIdStr);
				} catch (NumberFormatException e) {
					System.out.println("Badly formatted key : ["+key+"]");
					continue;
				}
				if(subKeyStr.equalsIgnoreCase("files")){
					parseFilesKey(result,versionId,prb.getString(key));
				} else if(subKeyStr.equalsIgnoreCase("message")){
					parseMessageKey(result,versionId,prb.getString(key));
				} else {
					System.out.println("Unknown key : ["+key+"]");
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().toString());
		sb.append(" : ").append(availableFilesMap.size()).append(" files\n");
		for (Map.Entry<String, Integer> en : availableFilesMap.entrySet()) {
			String file = en.getKey();
			Integer version = en.getValue();
			sb.append(file).append(" : ").append(version).append('\n');
		}
		return sb.toString();
	}

}
