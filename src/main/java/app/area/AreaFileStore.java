/*
 * Keeps eight app-private files, each seeded from the asset of the same name: file 0 holds
 * definition lines, files 1 to 6 hold records laid out as an 8-byte header followed by an id, a
 * length and the data, and file 7 holds fixed-width work-area slots. Every content write goes
 * through writeFileAtomically, which also clears the item, bitmap and string caches so that later
 * reads reparse the new contents. Record offsets live in entryIndex, which writes leave alone, so
 * the reset and write methods rebuild it with buildEntryIndex. I/O failures show a blocking error
 * dialog and exit the app.
 */
package app.area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import waon.app.App;

public class AreaFileStore {
   
    /**
     * Asset path of a newline-separated list naming permit assets in the same folder;
     * getPermitList reads it.
     */
    public static final String PERMITS_LIST_PATH = 
        "MFCPermits" + File.separator + "permitslist.txt";

    // work area item id -> (offset, length) in file 7
    private static final Map<String, Pair<Integer, Integer>> workAreaMap = 
        new HashMap<String, Pair<Integer, Integer>>();

    private static final Pattern VERSION_PATTERN = 
        Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})");
    
    /**
     * Reads the version as shipped in the asset, not the stored copy. For file 0 it searches the
     * whole text with VERSION_PATTERN and falls back to "30000"; for any other file it returns the
     * first five bytes.
     */
    public static final String readVersion(Context context, int fileNo) {
    	if (fileNo == 0) {
    		String data 
    			= new String(readDefaultFile(context, fileNo));
    		Matcher m = VERSION_PATTERN.matcher(data); 
    		if (m.find()) {
    			return m.group(1);
    		} else {
    			return "30000";
    		}
    	} else {
    		return new String(readAssetRange(context, fileNo, 5));    		
    	}
    }
    /**
     * Reads the version from the stored copy instead: for file 0 the DEFINITION_AREA_VERSION item
     * through the item cache, otherwise the stored file's first five bytes.
     */
    public static final String getDefinitionVersion(
        Context context, int fileNo) {
        return (fileNo == 0) ? 
            getItemDefault("DEFINITION_AREA_VERSION") :
                readFileTextRange(context, fileNo, 0, 5);
    }
    /**
     * Looks up the slot in the static layout and reads exactly that span of file 7, so
     * CNT_WAON_NOTICE_FLG reads one byte at offset 10. An unknown id throws.
     */
    public static String getWorkAreaItem(Context context, String workAreaId) {
        synchronized (workAreaLock) {
            Pair<Integer, Integer> pair = workAreaMap.get(workAreaId);
            if (pair == null) {
                throw new IllegalArgumentException("Invalid WorkAreaID id=" + workAreaId);
            }
            return readFileTextRange(context, 7, pair.first, pair.second);
        }
    }

    public static final boolean isBeforeCutoff(
            Context context, String eCommerceId) {
        String cutoffDay = null;
        // Drops the first digit and compares the other four as text, which orders correctly
        // because both sides have a fixed width. Version "30215" gives "0215", and "0219" >=
        // "0215" returns true; "30301" gives "0301" and returns false.
        String defVersion = getDefinitionVersion(context, 0).substring(1);
        // Only "02" and "03" have a cutoff; any other id, including null, gives false.
        if ("02".equals(eCommerceId)) {
            cutoffDay = "0219";
            return cutoffDay.compareTo(defVersion) >= 0;
        } else if ("03".equals(eCommerceId)) {
            cutoffDay = "0318";
            return cutoffDay.compareTo(defVersion) >= 0;
        } else {
            return false;
        }
    }
    public static final boolean isVersionCurrent(
            Context context, String eCommerceId) {
        boolean versionFlag = false;
        // Same test as isBeforeCutoff, applied to the version at the start of stored file 5 with
        // the limits "0202" and "0303".
        String fileVersion = getDefinitionVersion(context, 5);
        String version = null;
        String expire = null;
        fileVersion = fileVersion.substring(1);
        if ("02".equals(eCommerceId)) {
            expire = "0202";
            version = fileVersion;
            versionFlag = (expire.compareTo(version) >= 0);
        } else if ("03".equals(eCommerceId)) {
            expire = "0303";
            version = fileVersion;
            versionFlag = (expire.compareTo(version) >= 0);
        }
        return versionFlag;
    }
    public static final boolean fileExists(Context context, int fileNo) {
        File file = context.getFileStreamPath(getFileName(fileNo));
        return (file != null && file.exists());
    }
    /**
     * Restores file 0 and files 1 to 5; files 6 and 7 are left unchanged.
     */
    public static final void resetAllFiles(Context context) {
        resetDefinitions(context);
        for (int fileNo = 1; fileNo <= 5; fileNo ++) {
            resetFile(context, fileNo);
        }
    }
    public static final void resetFile(Context context, int fileNo) {
        writeFileAtomically(context, fileNo, 
                readDefaultFile(context, fileNo));
        // Stamping "30000" rewrites the whole file a second time, and the index is rebuilt last so
        // that its offsets match the final bytes.
        patchFileBytes(context, fileNo, 
                String.valueOf(30000).getBytes(), 0, 5);
        buildEntryIndex(context, fileNo);
    }
    public static void resetFileFromAssets(Context context, int fileNo) {
        writeFileAtomically(context, fileNo, 
                readDefaultFile(context, fileNo));
        buildEntryIndex(context, fileNo);
    }
    /**
     * The data must already use the record layout that buildEntryIndex walks.
     */
    public static void writeFileData(Context context, 
            int fileNo, byte[] data) {
    	writeFileAtomically(context, fileNo, data);
    	buildEntryIndex(context, fileNo);
    }
    public static final void resetDefinitions(Context context) {
        // Holding dataLock keeps getItemData from parsing a half-reset file.
        synchronized (dataLock) {
            writeFileAtomically(context, 0, 
                    readDefaultFile(context, 0));
            // Overwrites the first 29 bytes, which assumes the asset begins with
            // "DEFINITION_AREA_VERSION=" followed by five digits.
            patchFileBytes(context, 0, 
                    ("DEFINITION_AREA_VERSION=30000").getBytes(), 0, 29);
        }
    }
    public static final boolean updateDefinitions(
            Context context, String decryptedData) {
        synchronized (dataLock) {
            // Semicolons become line breaks because getItemData parses one item per line.
            decryptedData = decryptedData.replace(';', '\n');
            byte[] bytes = CardRequestService.toBytes(decryptedData);
            writeFileAtomically(context, 0, bytes);
            // The write cleared itemCache, so this read reparses the new file before
            // InputChecker.mode is set.
            InputChecker.mode = getItemDefault("EMM_FILE_TYPE");
            return true;
        }
    }
    // option is not used
    public static boolean setWorkAreaItem(Context context, String workAreaId, String value, int option) {
        synchronized (workAreaLock) {
            Pair<Integer, Integer> pair = workAreaMap.get(workAreaId);
            // Writes only for a known id with a non-null value whose length equals the slot width.
            // For example, CNT_ACCSESS_SUCCESS_DATE takes exactly 14 characters at offset 11; in
            // every other case it returns false and leaves the file untouched.
            if (pair != null && value != null && value.length() == pair.second) {
                patchFileBytes(context, 7, value.getBytes(), pair.first, pair.second);
                return true;
            }
            return false;
        }
    }
	/**
	 * Renames within the files directory and deletes any existing target first; a missing source
	 * leaves both names as they are.
	 */
	private static void replaceFile(
	        Context context, String oldName, String newName) {
        File oldFile = context.getFileStreamPath(oldName);
        File newFile = new File(
                context.getFilesDir(), newName);
        if (oldFile.exists()) {
            if (newFile.exists()) {
            	newFile.delete();
            }
            oldFile.renameTo(newFile);
        }
	}
    // writes via a temporary "incomplete" file, then renames it into place
    private static void writeFileAtomically(
            Context context, int fileNo, byte[] data) {
        try {
            String fileName = getFileName(fileNo);
            String tempName = "incomplete" + fileName;
            // The current file is moved to the temporary name and overwritten there; only the
            // finished write is renamed back under the real name.
            replaceFile(context, fileName, tempName);
            FileOutputStream out = 
            	context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            replaceFile(context, tempName, fileName);
        } catch (IOException e) {
            showErrorAndExit(context);
        }
        // entryIndex is deliberately not cleared here; only callers that reindex update it.
        bitmapCache.clear();
        stringCache.clear();
        itemCache.clear();
    }
    private static final void 
        patchFileBytes(Context context, 
                int fileNo, byte[] bytes, int offset, int len) {
        // Reads the whole file, overwrites len bytes at offset and writes everything back. Offset
        // plus len must fit inside the file and bytes must hold len bytes, or arraycopy throws.
        byte[] fileBytes = readFileRange(context, fileNo, 0, getFileLength(context, fileNo));
        System.arraycopy(bytes, 0, fileBytes, offset, len);
        writeFileAtomically(context, fileNo, fileBytes);
    }
    // after an 8-byte header, each entry is a 20-byte id, an 8-byte length and the data
    public static final void buildEntryIndex(Context context, int fileNo) {
        int fileLen = getFileLength(context, fileNo); 
        // Example: the first id fills bytes 8 to 27, its length text fills 28 to 35, and its data
        // starts at 36; with a length of 100, the next id starts at 136.
        int i = 8;
        while (i < fileLen) {
            int idOff = i;
            i += 20;
            String objectId = new String(
                    readFileRange(context, fileNo, idOff, 20)).trim();
            int lenOff = i;
            i += 8;
            // Length text that isn't numeric throws NumberFormatException partway through
            // indexing.
            int objectLen = Integer.parseInt(
                    new String(readFileRange(context, fileNo, lenOff, 8)).trim());
            // One index serves every file, so an id that appears again replaces its earlier entry.
            entryIndex.put(objectId, 
                    new int[] {i, objectLen});
            i += objectLen;
        }
    }
    /**
     * Posts a non-cancelable dialog on the UI thread saying that an unexpected error occurred and
     * the app will close, then blocks the calling thread until OK is pressed. The context must be
     * an Activity, and the caller must be a thread other than the UI thread that runs the dialog.
     */
    private static void showErrorAndExit(final Context context) {
        final Object uiLock = new Object();
        // Because the caller holds the lock while posting, onClick can't notify until the caller
        // is already waiting, so the wake-up can't be lost.
        synchronized (uiLock) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    new AlertDialog.Builder(context)  
                        .setMessage("予期しないエラーが発生しました。" + 
                                "アプリケーションを終了します。(KMMZZZ)")
                        .setCancelable(false)
                        .setPositiveButton("OK", 
                            new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                App.exitApp();
                                synchronized (uiLock) {
                                    uiLock.notify();          
                                }     
                            }
                        })
                        .create()
                        .show();
                }       
            });
            try {
                uiLock.wait();
            } catch (InterruptedException e) {
                throw new App.StopThreadException();
            }
        }
    }
    /**
     * Works on raw bytes: the three characters at offset 5 give the record count. Each record's
     * length must be positive and its data must end inside the array. Example: with count "002"
     * and lengths 10 and 4, a 78-byte array (8+38+32) passes.
     */
    public static boolean isValidFile(byte bytes[]) {
        try {
            String s = new String(copyRange(bytes, 5, 3)).trim();
            int numObjects = Integer.parseInt(s);
            int numReadObj = 0;
            int off = 8;
            while (off < bytes.length) {
                off += 20;
                int len = Integer.parseInt(
                        new String(copyRange(bytes, off, 8)).trim());
                if (len <= 0) {
                    return false;
                }
                off += 8;
                off += len;
                if (off > bytes.length) {
                    return false;
                }
                numReadObj ++;
            }
            return numObjects == numReadObj;
        } catch (RuntimeException e) {
            return false;
        }
    }
    public static boolean isFileValid(Context context, int fileNo) {
        int len = getFileLength(context, fileNo);
        byte[] bytes = readFileRange(context, fileNo, 0, len);
        return isValidFile(bytes);
    }
    /**
     * Recycles each live cached bitmap, then empties the cache so that getBitmap decodes afresh.
     */
    public static void recycleBitmaps() {
        for (String id: bitmapCache.keySet()) {
            Bitmap bmp = bitmapCache.get(id);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bitmapCache.clear();
    }
    public static void clearCaches() {
        // Dropping entryIndex makes image and text lookups throw until buildEntryIndex runs again
        // for each file.
        entryIndex.clear();
        itemCache.clear();
        recycleBitmaps();
        stringCache.clear();
    }
    public static void ensureCapacity(Context context) {
        synchronized (workAreaLock) {
            // The static layout sums to 39 bytes. A missing file has length 0, so it is restored
            // as well.
            int workAreaSize = 0;
            for (Pair<Integer, Integer> p: workAreaMap.values()) {
                workAreaSize += p.second;
            }
            if (getFileLength(context, 7) < workAreaSize) {
                writeFileAtomically(context, 7, 
                        readDefaultFile(context, 7));
            }
        }
    }
    static {
        // Lays the slots end to end, with pos as the running offset: 0 for 9, 9 for 1, 10 for 1,
        // 11 for 14, and 25 for 14.
        int pos = 0;
        Pair<Integer, Integer> p = null;
        workAreaMap.put("KISHUHEN_ONETIMEPWD", p = new Pair<Integer, Integer>(0, 9));
        workAreaMap.put("CONNECT_CONFIRM_SETTING", new Pair<Integer, Integer>(pos += p.second, 1));
        workAreaMap.put("CNT_WAON_NOTICE_FLG", new Pair<Integer, Integer>(++pos, 1));
        workAreaMap.put("CNT_ACCSESS_SUCCESS_DATE", p = new Pair<Integer, Integer>(++pos, 14));
        workAreaMap.put("CNT_ACCSESS_FAIL_DATE", new Pair<Integer, Integer>(pos += p.second, p.second));
    }
    /**
     * Guards writes to file 0 and the parsing of itemCache.
     */
    private static Object dataLock = new Object();
    /**
     * Guards layout lookups and file 7 access.
     */
    private static Object workAreaLock = new Object();
    /**
     * Record id -> {data offset, data length} in the file that buildEntryIndex last scanned for
     * that id.
     */
    private static Hashtable<String, int[]> entryIndex = new Hashtable<String, int[]>();
    /**
     * Definition key -> value, filled all at once from file 0 on the first read after a clear.
     */
    private static Map<String, String> itemCache = new HashMap<String, String>();
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private static Map<String, String> stringCache = new HashMap<String, String>();
    public static boolean isEightCharId(String itemId) {
        return itemId != null && itemId.length() == 8;
    }
    /**
     * True only for ids indexed since the last clearCaches.
     */
    public static boolean hasEntry(String itemId) {
        return entryIndex.get(itemId) != null;
    }
    // the fourth character of the id selects the file
    private static byte[] readImageBytes(Context context, String id) {
        // For example, "KDFE0014" reads file 6. Any other character leaves -1, which getFileName
        // rejects once the index lookup has succeeded.
        char fileIndicator = id.charAt(3);
        int fileNo = -1;
        switch (fileIndicator) {
            case 'B':
                fileNo = 1;  break;
            case 'M':
                fileNo = 2;  break;
            case 'C':
                fileNo = 3;  break;
            case 'S':
                fileNo = 4;  break;
            case 'T':
                fileNo = 5;  break;
            case 'E':
                fileNo = 6;  break;
        }
        int[] indexEntry = entryIndex.get(id);
        if (indexEntry == null) {
            throw new IllegalArgumentException("Invalid ImageID imageID=" + id);
        }
        return readFileRange(context, 
                fileNo, indexEntry[0], indexEntry[1]);
    }
    /**
     * Throws when the range runs past the array, which isValidFile relies on to reject short
     * input.
     */
    private static final byte[] copyRange(byte[] array, int offset, int len) {
        byte[] newArray = new byte[len];
        System.arraycopy(array, offset, newArray, 0, len);
        return newArray;
    }
    private static final byte[] readAssetBytes(Context context, String name) {
        InputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = context.getAssets().open(name);
            // The buffer is sized from available() and filled with a single read.
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
        } catch (IOException e) {
            showErrorAndExit(context);
        }
        return bytes;
    }
    /**
     * Reopens the stored file on every call, skips to offset and reads into a len-byte buffer.
     */
    private static final byte[] readFileRange(Context context, 
            int fileNo, int offset, int len) {
        byte[] bytes = new byte[len];
        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(getFileName(fileNo));
            inputStream.skip(offset);
            inputStream.read(bytes);
            inputStream.close();
        } catch (IOException e) {
            showErrorAndExit(context);
        }
        return bytes;
    }
    private static final byte[] readDefaultFile(Context context, int fileNo) {
        return readAssetBytes(context, getFileName(fileNo));
    }
    private static final byte[ ] readAssetRange(Context context,
                int fileNo, int len) {
        byte[] bytes = null;
        try {
            bytes = new byte[len];
            InputStream inputStream 
                    = context.getAssets().open(getFileName(fileNo));
            inputStream.read(bytes, 0, len);
            inputStream.close();
        } catch (IOException e) {
            showErrorAndExit(context);
        }
        return bytes;
    }
	/**
	 * The array index is the file number used throughout: 0 for definitions, 1 to 6 for record
	 * files, 7 for the work area.
	 */
	private static final String[] fileNames = {
	    "KXFZ01.dat", "KXFB01.img", "KXFM01.img", 
	    "KXFC01.img", "KXFS01.img", "KXFT01.img", 
	    "KXFE01.img", "KXFZ02.dat"
	};
    private static String getFileName(int fileNo) {
        if (fileNo >= fileNames.length || fileNo < 0) {
            throw new IllegalArgumentException("Invalid fileNo=" + fileNo);
        } else {
        	return fileNames[fileNo];
        }
    }
    public static Bitmap getBitmap(Context context, String imageID) {
        // A cached bitmap that has been recycled is decoded again.
        if (!bitmapCache.containsKey(imageID) || bitmapCache.get(imageID).isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics metrics = 
                context.getResources().getDisplayMetrics();
            // Eight-character ids decode as ARGB_8888, with inDensity set to the screen density.
            if (isEightCharId(imageID)) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDensity = metrics.densityDpi;
            }
            byte[] bytes = readImageBytes(context, imageID);
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length, options);
            // Every decoded bitmap then gets density 240, whatever options were used.
            bitmap.setDensity(240);
            // Only "KDFB" images are cached; all others are decoded on each call.
            if (imageID.startsWith("KDFB")) {
                bitmapCache.put(imageID, bitmap);
            }
            return bitmap;
        } else {
            return bitmapCache.get(imageID);
        }
    }

    // items are "key=value" lines of file 0
    private static String getItemData(Context context, String itemId) {
        synchronized (dataLock) {
            // Parses once per cache clear, and every write clears the cache, so the first call
            // after a write rereads file 0.
            if (itemCache.isEmpty()) {
                String[] itemLines = readFileText(context, 0).split("\n");
                for (String line: itemLines) {
                    String[] parts = line.split("=");
                    // The key is the text before the first '='; the value is the trimmed remainder
                    // with literal "\n" turned into line breaks. For example, "A= x=y " stores
                    // "x=y" under "A", and a line without '=' stores an empty value.
                    if (parts.length > 1) {
                        itemCache.put(parts[0], 
                                line.substring(parts[0].length() + 1).trim().replace("\\n", "\n"));
                    } else {
                        itemCache.put(parts[0], "");
                    }
                }
            }
            Logger.log("PersistData.getItemData id=" + itemId + 
                    " item=" + itemCache.get(itemId));
            // Unknown ids give "" rather than null.
            return itemCache.containsKey(itemId) ? itemCache.get(itemId) : "";
        }
    }
    
    /**
     * A missing file has length 0, so readers get zero bytes instead of an error.
     */
    private static int getFileLength(Context context, int fileNo) {
    	return (int)context.getFileStreamPath(getFileName(fileNo)).length();
    }
    
    /**
     * Returns the trimmed contents of each permit asset named in the list, in list order.
     */
    public static String[] getPermitList(Context context) {
        String permitsList = AreaFileStore.readAssetText(context, PERMITS_LIST_PATH);
        String[] permitsArray = permitsList.split("\n");
        String[] permitFiles = new String[permitsArray.length];
        for (int i = 0; i < permitsArray.length; i ++) {
            String permitFileName = 
                "MFCPermits" + File.separator + permitsArray[i].trim();
            permitFiles[i] = AreaFileStore.readAssetText(context, 
                    permitFileName).trim();
        }
        return permitFiles;
    }
    /**
     * delim is a regular expression. A missing item comes back as "", which splits into one empty
     * string.
     */
    public static String[] splitItem(String itemId, String delim) {
        String item = getItemData(App.getAppContext(), itemId);
        String ret[] = null;
        if (item == null) {
            ret = new String[0];
        } else {
            ret = item.split(delim);
        }
        return ret;
    }
    public static int getItemInt(Context context, String itemId) {
        // A missing item yields "", which throws NumberFormatException.
        return Integer.parseInt(getItemData(context, itemId));
    }
    public static int getItemIntDefault(String itemId) {
        return getItemInt(App.getAppContext(), itemId);
    }
    public static String getItem(Context context, String itemId) {
        return getItemData(context, itemId);
    }
    public static String getItemDefault(String itemId) {
        return getItem(App.getAppContext(), itemId);
    }
    public static String getLabeledItem(String itemId) {
        // Appends the id from its fifth character on, in brackets: id "ABCDEFGH" with value "x"
        // gives "x(EFGH)".
        return getItemDefault(itemId) + "(" + itemId.substring(4) + ")";
    }
    private static final String readAssetText(Context context, String name) {
        return new String(readAssetBytes(context, name));
    }
    private static final String readFileText(Context context, int fileNo) {
    	byte[]bytes = readFileRange(context, fileNo, 0, getFileLength(context, fileNo));
        return CardRequestService.decodeBytes(bytes);
    }
    private static final String readFileTextRange(Context context, 
            int fileNo, int offset, int len) {
    	byte[]bytes = readFileRange(context, fileNo, offset, len);
        return CardRequestService.decodeBytes(bytes);
    }
    /**
     * Decodes the record bytes as MS932 text and caches the result until a write or clearCaches.
     */
    public static String getDecodedText(Context context, String imageID) {
        if (stringCache.containsKey(imageID)) {
            return stringCache.get(imageID);
        }
        String string = "";
        byte[] bytes = readImageBytes(context, imageID);
        try {
            string = new String(bytes, "MS932");
            stringCache.put(imageID, string);
        } catch (UnsupportedEncodingException e) {
            showErrorAndExit(context);
        }
        return string;
    }
}
