/*
 * Serves the files of cacheDir/media under the authority <package>.media, so that the camera app
 * that mediaCam starts can write the photo or video into the file whose Uri it was handed, and so
 * that the resolver can read a file back with its type. Not exported: access comes only from the
 * Uri grants that mediaCam adds to its intent.
 */
package dev.pages.hakimherab.customer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaProvider extends ContentProvider {
  public boolean onCreate(){return true;}
  /**
   * The last path segment is the file name inside cacheDir/media, as mediaCam builds it.
   */
  File file(Uri u){return new File(new File(getContext().getCacheDir(),"media"),u.getLastPathSegment());}
  public ParcelFileDescriptor openFile(Uri u,String mode)throws FileNotFoundException{
    return ParcelFileDescriptor.open(file(u),ParcelFileDescriptor.parseMode(mode));
  }
  public String getType(Uri u){return URLConnection.guessContentTypeFromName(u.getLastPathSegment());}
  public Cursor query(Uri u,String[] p,String s,String[] a,String o){return null;}
  public Uri insert(Uri u,ContentValues v){return null;}
  public int delete(Uri u,String s,String[] a){return 0;}
  public int update(Uri u,ContentValues v,String s,String[] a){return 0;}
}
