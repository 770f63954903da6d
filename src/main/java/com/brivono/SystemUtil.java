/*
 * Static helpers that launch browsers, read and write files and assets, and read device facts,
 * plus instance methods that cache their results in a Helper object. getInstance lazily creates
 * one shared instance, while the public constructor still allows separate instances with their own
 * caches. Phone-state reads first pass through hasPhonePermission. getUniqueId chains getImei,
 * md5, toHex and Crc16.checksum into a 16-character id, and getShortSide and getLongSide share one
 * measured and ordered pair of screen sides.
 */
package com.brivono;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.calmelia.mocast.IMochaBrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * System, device, screen and file helpers.
 */

public final class SystemUtil
{

    public static String version = "A3.0.6";
    HashMap cache;
    /**
     * Holds the per-instance caches used by the instance methods: the MAC address, IMEI, unique id
     * and screen sides. A screenWidth of -1 means the screen has not been measured yet.
     */
    private Helper helper;
    private static SystemUtil instance;

    public SystemUtil()
    {
        cache = new HashMap();
        helper = new Helper(this);
    }

    public static SystemUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SystemUtil();
        }
        return instance;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first: the do-loop runs twice,
     * appending one nibble and then switching to the low one. For byte -1 the unsigned shift and
     * mask give 15, so the output is "ff"; 0x3A gives "3a", and an empty array gives an empty
     * string.
     */
    public static String toHex(byte data[])
    {
        StringBuffer sb = new StringBuffer();
        byte bytes[] = data;
        int j = bytes.length;
        for (int i = 0; i < j; i++)
        {
            byte b = bytes[i];
            int byteValue = ((int) b);
            int nibble = (byteValue >>> 4) & 0x0F;
            int k = 0;
            do
            {
                if (nibble >= 0 && nibble <= 9)
                {
                    sb.append((char) (48 + nibble));
                } else
                {
                    sb.append((char) (97 + (nibble - 10)));
                }
                nibble = byteValue & 0x0F;
                if (k > 0)
                {
                    break;
                }
                k++;
            } while (true);
        }

        return sb.toString();
    }

    /**
     * Throws on a null context. An ActivityNotFoundException from startActivity, raised when the
     * named browser activity is absent, also propagates, so true means only that the launch was
     * requested.
     */
    public static boolean openUrlInBrowser(Context context, String url) throws Exception
    {
        if (context == null)
        {
            throw new Exception("context is null");
        }

        // Strips that literal from the URL wherever it appears, before parsing.
        url = url.replace("#hdtsysbrw", "");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        context.startActivity(intent);
        return true;
    }

    /**
     * Starts the imported in-app browser activity, passing the URL and adViewKey as string extras
     * under those names.
     */
    public static boolean openBrowserActivity(Context context, String url, String adViewKey)
            throws Exception
    {
        if (context == null)
        {
            throw new Exception("context is null");
        }

        Intent intent = new Intent();
        intent.setClass(context, IMochaBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("adViewKey", adViewKey);
        context.startActivity(intent);
        return true;
    }

    /**
     * Writes data to dir/fname, creating missing directories and replacing any existing file. It
     * returns false for a null context, null or empty data, any write error, or a failed close.
     */
    public static boolean saveFile(Context context, String dir, String fname, byte data[])
    {
        boolean saved = false;
        if (context == null || data == null || data.length <= 0)
        {
            return saved;
        }

        FileOutputStream fos = null;

        try
        {
            File dirFile = new File(dir);
            if (!dirFile.isDirectory())
            {
                dirFile.mkdirs();
            }

            File file = new File(dir, fname);
            if (file.exists())
            {
                file.delete();
            }

            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(data);
            saved = true;
        } catch (Exception exception)
        {

            Logger.logError(exception);
        } finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            } catch (Exception exception1)
            {
                Logger.logError(exception1);
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Returns the whole file as bytes, or null when dir/fname is not a regular file or reading
     * fails. The buffer is sized from available() before a single read.
     */
    public static byte[] readFile(String dir, String fname)
    {
        FileInputStream fis = null;
        byte data[] = null;

        try
        {
            File file = new File(dir, fname);
            if (file.isFile())
            {
                fis = new FileInputStream(file);
                data = new byte[fis.available()];
                fis.read(data);
            }
        } catch (Exception exception)
        {

            Logger.logError(exception);
        } finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            } catch (Exception exception1)
            {
                Logger.logError(exception1);
            }
        }
        return data;
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns null instead of throwing when context or assetPath is null; a missing asset still
     * throws IOException from AssetManager.open.
     */
    public static InputStream openAsset(Context context, String assetPath)
            throws IOException
    {
        InputStream inputstream;
        inputstream = null;

        if (context != null && assetPath != null)
        {
            inputstream = context.getAssets().open(assetPath);
        }

        return inputstream;
    }

    /**
     * Replaces the span from the first '[' through the first ']' with cid wherever that exact span
     * occurs. For "x?id=[CID]" and cid "42" it returns "x?id=42"; with no '[' the URL comes back
     * unchanged.
     */
    public static String replaceBracketed(String url, String cid)
    {
        int index = -1;
        int endIndex = -1;
        index = url.indexOf('[');

        if (index < 0)
        {
            return url;
        }

        // indexOf returns -1 when ']' is missing, so endIndex becomes 0 and the check below skips
        // the replacement.
        endIndex = url.indexOf(']') + 1;
        if (endIndex > 0)
        {
            String placeholder = "";
            placeholder = url.substring(index, endIndex);
            url = url.replace(placeholder, cid);
            return url;
        }
        return url;
    }

    /**
     * Returns the 32-character lowercase hex of the MD5 digest, or null when MD5 is not available.
     */
    private static String md5(byte data[])
    {
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            return toHex(messagedigest.digest(data));
        } catch (NoSuchAlgorithmException nosuchalgorithmexception)
        {
            return null;
        }
    }

    public static boolean isExternalStorageMounted()
    {
        return Environment.getExternalStorageState().equals("mounted");
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Returns false for a null context, a missing path or a directory; otherwise it returns the
     * result of File.delete.
     */
    public static boolean deleteFile(Context context, String filePath)
    {
        boolean deleted = false;
        File file = null;
        if (context == null)
        {
            return deleted;
        }

        if ((file = new File(filePath)).isFile())
        {
            deleted = file.delete();
        }

        return deleted;
    }

    /**
     * Decodes an asset into a Bitmap. A missing asset or other IOException is printed and gives
     * null, as does data that cannot be decoded. A null context throws, because getAssets runs
     * outside the try.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String fileName)
    {
        Bitmap image = null;
        AssetManager am = context.getAssets();
        InputStream is = null;
        try
        {
            is = am.open(fileName);

            if (is == null)
            {
                throw new NullPointerException("file path is error");
            }

            image = BitmapFactory.decodeStream(is);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return image;
    }

    public static String getOsVersion()
    {
        String version = null;
        try
        {
            version = Build.VERSION.RELEASE;
        } catch (Exception e)
        {
            version = "unknow";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Joins the parts with "/" and tests only existence, so a directory of that name also returns
     * true.
     */
    public static boolean fileExists(String dir, String fname)
    {
        boolean exists = false;

        String fpath = dir + "/" + fname;
        exists = new File(fpath).exists();

        return exists;
    }

    /**
     * Follows the same flow as loadBitmapFromAssets but builds a Drawable; "src" is only the
     * source name passed to Drawable.createFromStream.
     */
    public static Drawable loadDrawableFromAssets(Context context, String fileName)
    {
        Drawable image = null;
        AssetManager am = context.getAssets();
        InputStream is = null;
        try
        {
            is = am.open(fileName);

            if (is == null)
            {
                throw new NullPointerException("file path is error");
            }

            image = Drawable.createFromStream(is, "src");
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return image;

    }

    /**
     * Math.random() lies in [0, 1), so the truncated product runs from 0 to 99999999 and is
     * formatted without leading zeros; for example, 0.0000042 gives "420".
     */
    public static String randomNumber()
    {
        int number;
        number = (int) (Math.random() * 100000000);

        return String.format("%d", number);
    }

    /**
     * Only builds the toast; the caller must call show() for it to appear.
     */
    public static Toast makeToast(Context context, String msg)
    {
        return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Returns null unless READ_PHONE_STATE is declared, so callers must check for null before use.
     */
    public static TelephonyManager getTelephonyManager(Context context)
    {
        TelephonyManager manager = null;

        if (hasPhonePermission(context))
        {
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return manager;
    }

    public static String getSimOperator2(Context context)
    {
        String operator = null;
        if (hasPhonePermission(context))
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = manager.getSimOperator();
        }
        return operator;
    }

    /**
     * Uses the external storage root when it is mounted, or else the app's internal files
     * directory, and appends the same fixed subpath in both cases. The directory is not created
     * here.
     */
    public static String getStoragePath(Context context)
    {
        String path = null;

        if (context == null)
        {
            Logger.logErrorMessage("getpath fail, context is null");
            return null;
        }

        if (isExternalStorageMounted())
        {
            path = Environment.getExternalStorageDirectory().toString();
        } else
        {
            path = context.getFilesDir().getPath();
        }

        Logger.logVerbose();
        path = path + "/android/android/com/.image";
        return path;
    }

    public static PackageInfo getPackageInfo2(Context context) throws PackageManager.NameNotFoundException{
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
    /**
     * Checks, ignoring case, whether READ_PHONE_STATE is among the permissions the manifest
     * requests; it does not check whether the permission was granted at runtime. Any exception,
     * including the one from a null requestedPermissions array when the manifest requests none,
     * yields false.
     */
    private static boolean hasPhonePermission(Context context){
        PackageManager pm;
        boolean declared = false;
        try
        {
	        pm = context.getPackageManager();
	        PackageInfo basicInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        PackageInfo packageinfo = pm.getPackageInfo(basicInfo.packageName, PackageManager.GET_PERMISSIONS);
	        String[] permission = packageinfo.requestedPermissions;
	        boolean found = false;
	        for (String name : permission){
	        	if(name.equalsIgnoreCase("android.permission.READ_PHONE_STATE")){
	        		found = true;
	        		break;
	        	}
	        }
        	if(found)
        		declared=true;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return declared;
    }

    /**
     * get mac address
     * @param context
     * @return
     */
    public final String getMacAddress(Context context)
    {
        // Caches the first non-null address read from the Wi-Fi connection info. A failure or a
        // null result leaves the cache empty, so the next call tries again.
        if (helper.macAddress == null)
        {
            WifiManager wifiManage = null;
            try
            {
                wifiManage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManage.getConnectionInfo();
                helper.macAddress = info.getMacAddress();
            } catch (Exception e)
            {
            }
        }
        return helper.macAddress;
    }

    /**
     * File.delete removes only empty directories, so the contents are cleared first. Exceptions
     * are printed, not thrown.
     */
    public final void deleteDirectory(String path)
    {
        try
        {
            clearDirectory(path);
            File file = new File(path);
            file.delete();
        } catch (Exception exception)
        {
            System.out.println("");
            exception.printStackTrace();
        }
    }

    /**
     * Recursively removes everything inside path but keeps path itself; a missing path or non-directory
     * does nothing.
     */
    public final void clearDirectory(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return;
        }
        if (!file.isDirectory())
        {
            return;
        }
        String names[] = file.list();

        for (int i = 0; i < names.length; i++)
        {
            File child;
            if (path.endsWith(File.separator))
            {
                child = new File(path + names[i]);
            } else
            {
                child = new File(path + File.separator + names[i]);
            }

            if (child.isFile())
            {
                child.delete();
            }


            // A subdirectory is emptied recursively; deleteDirectory then clears it again and
            // removes the now-empty directory itself.
            if (child.isDirectory())
            {
                clearDirectory(path + "/" + names[i]);
                deleteDirectory(path + "/" + names[i]);
            }
        }

    }

    /**
     * Get the short side of screen
     * 
     * @return
     */
    public final int getShortSide(Context context)
    {
        // The first call of either side method measures the screen once and swaps the values so
        // that screenWidth holds the shorter side. A 1920x1080 reading is stored as 1080 and 1920,
        // and later rotation leaves the cached values unchanged.
        if (helper.screenWidth == -1)
        {
        	helper.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        	helper.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            if (helper.screenWidth > helper.screenHeight)
            {
                int longer = helper.screenWidth;
                helper.screenWidth = helper.screenHeight;
                helper.screenHeight = longer;
            }
        }
        return helper.screenWidth;
    }

    /**
     * Find file recursive
     * 
     * @param dirPath
     * @param filename
     * @return
     */

    public final String findFileRecursive(String dirPath, String filename)
    {
        String result = null;
        // Returns the match's path relative to dirPath, for example "img/a.png" for
        // dirPath/img/a.png. It returns null when nothing matches or an argument is null, and ""
        // when dirPath cannot be listed, such as a missing directory.
        if (dirPath == null || filename == null)
            return null;

        File dir = new File(dirPath);
        if (dir.list() == null)
            return "";

        int numOfFiles = dir.list().length;

        for (int i = 0; i < numOfFiles; i++)
        {
            File f = new File(dirPath, dir.list()[i]);
            if (f.isDirectory())
            {
                String dirName = f.getName();

                result = findFileRecursive(f.getPath(), filename);

                if (result != null)
                {
                    // Each level of recursion adds its own directory name in front, so the
                    // relative path is built from the inside out.
                    result = dirName + "/" + result;
                    break;
                }
            } else if (f.isFile())
            {
                if (f.getName().equals(filename))
                {
                    result = filename;
                    break;
                }
            }
        }

        return result;
    }

    public final int getLongSide(Context context)
    {
        // Shares the cache with getShortSide, so screenHeight holds the longer side, for example
        // 1920 on a 1080x1920 screen.
        if (helper.screenWidth == -1)
        {
        	helper.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        	helper.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            if (helper.screenWidth > helper.screenHeight)
            {
                int longer = helper.screenWidth;
                helper.screenWidth = helper.screenHeight;
                helper.screenHeight = longer;
            }
        }
        return helper.screenHeight;
    }

    public final String getUniqueId(Context context)
    {
        // Built once per instance. The IMEI is left-padded with zeros to 16 characters (16 zeros
        // when it is null; longer values are not cut), hashed with MD5, and the last 14 hex digits
        // are kept. For example, "123456789012345" becomes "0123456789012345" before hashing.
        if (helper.uniqueId == null)
        {
            String imei = getImei(context);
            String body = "";
            int imeiLength = imei == null ? 0 : imei.length();
            for (int j = 0; j < 16 - imeiLength; j++)
            {
                body = body + "0";
            }

            body = imei == null ? body : body + imei;
            body = md5(body.getBytes());

            body = body.substring(body.length() - 14, body.length());
            Crc16 crc16 = new Crc16();
            // The CRC runs over those 14 ASCII characters and only its low byte is kept. A single
            // hex digit is zero-padded, so 0xa gives "0a" and the id is always 16 characters.
            String checkHex = Long.toHexString(crc16.checksum(body.getBytes(), 14) & 255L);
            if (checkHex.length() <= 1)
            {
                checkHex = "0" + checkHex;
            }
            helper.uniqueId = body + checkHex;
        }
        return helper.uniqueId;
    }

    public final String getImei(Context context)
    {
        // The manifest check runs on every call, before the cache is consulted.
        if (!hasPhonePermission(context))
        {
            return null;
        }
        if (helper.imei == null)
        {
            TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                // A SecurityException, such as one from a permission not granted at runtime, is
                // printed and leaves the cache null, so the next call asks again.
                helper.imei = telephonymanager.getDeviceId();
            } catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        return helper.imei;
    }
}
