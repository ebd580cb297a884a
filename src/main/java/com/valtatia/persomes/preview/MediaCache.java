/*
 * Caches decrypted media attachments per account on disk and hands them to a WebView through
 * virtual appassets URLs. A caller asks request for a message's file: it checks the MIME type and
 * size, refreshes the per-file descriptor, and then reports a ready URL, writes an inline JPEG
 * preview, or queues load on a two-thread pool. load downloads and verifies the plaintext, derives
 * a small JPEG thumbnail, records the outcome in the shared state map and broadcasts an update.
 * response later maps those URLs back to the cached files and answers byte-range requests. Files
 * live under cache/media/<owner>/ as <id>.meta, .data, .jpg and temporary .part files.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MediaCache {
    /**
     * Process-wide singleton, created lazily and guarded by the synchronized get.
     */
    private static MediaCache instance;
    /**
     * states maps a key "owner:id:full" to the last status JSON for that request. running holds
     * the keys whose load is in flight; request refuses new work once it holds 12 keys. workers
     * runs load on two threads.
     */
    private final Context context;private final LocalHistory history;private final ExecutorService workers=Executors.newFixedThreadPool(2);private final Map<String,JSONObject>states=new ConcurrentHashMap<>();private final Set<String>running=ConcurrentHashMap.newKeySet();
    private MediaCache(Context c) throws Exception{context=c;history=new LocalHistory(c);}
    /**
     * Stores the application context, so the singleton does not keep a caller's Activity alive.
     * The first call builds the instance; later calls reuse it.
     */
    static synchronized MediaCache get(Context c) throws Exception{if(instance==null)instance=new MediaCache(c.getApplicationContext());return instance;}
    /**
     * String.matches must match the whole string, so "image/png" passes while "image/svg+xml" and
     * "image/pngx" fail; null is rejected before any match.
     */
    static boolean supported(String m){return m!=null&&(m.matches("image/(jpeg|png|webp|gif|bmp|heic|heif|avif)")||m.matches("video/(mp4|webm|3gpp|quicktime|x-matroska)"));}
    /**
     * A video yields one frame, scaled to fit 480x480 on API 27 and later. An image is decoded
     * bounds-first, and a side of zero or above 100000 px gives null. The sample size doubles
     * until the longest side divided by it is 640 or less: for 4000 px, 4000/4=1000 is still too
     * large, so 8 gives 500. EXIF rotation and flips are then applied, and an EXIF read error is
     * ignored. The bitmap is scaled so its longest side is at most 480, for example 500x375 to
     * 480x360. It is compressed as JPEG at 70, 50 and 30; if no result fits 24000 bytes, null is
     * returned.
     */
    static JSONObject thumbnail(File file,String mime) throws Exception{if(!supported(mime))return null;Bitmap b=null;try{if(mime.startsWith("video/")){MediaMetadataRetriever r=new MediaMetadataRetriever();try{r.setDataSource(file.getAbsolutePath());b=Build.VERSION.SDK_INT>=27?r.getScaledFrameAtTime(-1,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,480,480):r.getFrameAtTime();}finally{r.release();}}else{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>100_000||bounds.outHeight>100_000)return null;BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/o.inSampleSize>640)o.inSampleSize*=2;b=BitmapFactory.decodeFile(file.getAbsolutePath(),o);if(b!=null)try{int orientation=new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix m=new Matrix();switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:m.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:m.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:m.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:m.setRotate(90);m.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:m.setRotate(270);m.postScale(-1,1);break;}if(!m.isIdentity()){Bitmap rotated=Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);if(rotated!=b){b.recycle();b=rotated;}}}catch(IOException ignored){}}if(b==null)return null;float s=Math.min(1f,480f/Math.max(b.getWidth(),b.getHeight()));Bitmap scaled=Bitmap.createScaledBitmap(b,Math.max(1,Math.round(b.getWidth()*s)),Math.max(1,Math.round(b.getHeight()*s)),true);if(scaled!=b){b.recycle();b=scaled;}byte[]out=null;for(int q:new int[]{70,50,30}){ByteArrayOutputStream o=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.JPEG,q,o);out=o.toByteArray();if(out.length<=24_000)break;}return out!=null&&out.length<=24_000?new JSONObject().put("mime","image/jpeg").put("data",CryptoCore.b64(out)).put("width",b.getWidth()).put("height",b.getHeight()):null;}finally{if(b!=null)b.recycle();}}
    /**
     * Accepts a sender-supplied inline preview only when it is JPEG, its base64 text is at most
     * 32000 chars, and its decoded bounds are each between 1 and 640 px. A decode or base64
     * failure returns null instead of throwing.
     */
    static byte[] previewBytes(JSONObject file){try{JSONObject p=file.optJSONObject("preview");if(p==null||!"image/jpeg".equals(p.optString("mime"))||p.optString("data").length()>32_000)return null;byte[]b=CryptoCore.un64(p.getString("data"));BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,o);return o.outWidth>0&&o.outHeight>0&&o.outWidth<=640&&o.outHeight<=640?b:null;}catch(Exception e){return null;}}
    /**
     * Owner and id must be exactly 24 lowercase hex chars, else SecurityException, so neither can
     * add path separators. The mkdirs result is checked again with isDirectory, so a directory
     * created meanwhile by another thread counts as success. url builds "/media/owner/id/kind",
     * which response splits back into five parts.
     */
    private File root(String owner)throws Exception{if(!owner.matches("[a-f0-9]{24}"))throw new SecurityException();File d=new File(context.getCacheDir(),"media/"+owner);if(!d.exists()&&!d.mkdirs()&&!d.isDirectory())throw new IOException("Önizleme alanı açılamadı.");return d;}private File path(String owner,String id,String suffix)throws Exception{if(!id.matches("[a-f0-9]{24}"))throw new SecurityException();return new File(root(owner),id+suffix);}private String url(String owner,String id,String kind){return "https://appassets.androidplatform.net/media/"+owner+"/"+id+"/"+kind;}
/**
 * Fingerprints the fields that define a file's content. A change in id, size, digest, secret or
 * MIME gives a new hash and so invalidates the cache in descriptor.
 */
private String signature(JSONObject file)throws Exception{return CryptoCore.hash(CryptoCore.bytes(new JSONObject().put("id",file.getString("id")).put("size",file.getLong("size")).put("sha256",file.getString("sha256")).put("secret",file.getString("secret")).put("mime",file.getString("mime")).toString()));}
/**
 * Synchronized, so two requests cannot rewrite the same descriptor at once. A missing, unreadable
 * or mismatched .meta clears the old .data, .jpg and both state entries before the new hash and
 * MIME are written. If a load for this id is running, it throws instead, so an in-flight download
 * is not mixed with new metadata. response reads the MIME it serves from this .meta.
 */
private synchronized void descriptor(String owner,JSONObject file)throws Exception{String id=file.getString("id"),hash=signature(file);File meta=path(owner,id,".meta");JSONObject prior=null;if(meta.isFile())try{prior=new JSONObject(new String(Files.readAllBytes(meta.toPath()),java.nio.charset.StandardCharsets.UTF_8));}catch(Exception ignored){}if(prior==null||!hash.equals(prior.optString("hash"))){if(running.stream().anyMatch(k->k.startsWith(owner+":"+id+":")))throw new IOException("Görselin diğer aktarımı sürüyor.");path(owner,id,".data").delete();path(owner,id,".jpg").delete();states.remove(owner+":"+id+":true");states.remove(owner+":"+id+":false");try(OutputStream out=new FileOutputStream(meta)){out.write(CryptoCore.bytes(new JSONObject().put("hash",hash).put("mime",file.getString("mime")).toString()));}}}
    /* evicts the oldest cached files until the owner's cache fits in 256 MiB; descriptors stay, since serving reads them */
    private void trim(String owner,String keep)throws Exception{File[] files=root(owner).listFiles((d,n)->!n.startsWith(keep)&&!n.endsWith(".part")&&!n.endsWith(".meta"));if(files==null)return;Arrays.sort(files,java.util.Comparator.comparingLong(File::lastModified));long size=0;for(File f:files)size+=f.length();for(File f:files){if(size<=256L*1024*1024)break;long s=f.length();if(f.delete())size-=s;}}
    /**
     * Setting lastModified on a hit marks the file recent, so trim evicts it last. An inline
     * preview becomes the thumbnail without a download. Full content is capped at 256 MiB and
     * thumbnails at 32 MiB, and video thumbnails are never fetched on demand; these cases return
     * "save". A retry drops a stale state only when no load runs for the key. A pending or error
     * state is returned as a copy; a "ready" state whose file is gone falls through and loads
     * again. running.add inside the synchronized block lets only one load start per key.
     */
    JSONObject request(String peer,String mid,boolean full,boolean retry)throws Exception{String owner=history.owner();JSONObject file=FileCrypto.validate(history.message(peer,mid).getJSONObject("file"));String id=file.getString("id"),mime=file.getString("mime"),key=owner+":"+id+":"+full;if(!supported(mime))throw new IOException("Bu dosyayı kaydedip açabilirsiniz.");descriptor(owner,file);File outFile=path(owner,id,full?".data":".jpg");if(outFile.isFile()){outFile.setLastModified(System.currentTimeMillis());return new JSONObject().put("status","ready").put("url",url(owner,id,full?"content":"thumbnail"));}if(!full){byte[]inline=previewBytes(file);if(inline!=null){try(OutputStream o=new FileOutputStream(outFile)){o.write(inline);}return new JSONObject().put("status","ready").put("url",url(owner,id,"thumbnail"));}}long limit=full?256L*1024*1024:32L*1024*1024;if(file.getLong("size")>limit||(!full&&mime.startsWith("video/")))return new JSONObject().put("status","save").put("error",full?"Büyük videoyu kaydedip açabilirsiniz.":"Görüntülemek için dokunabilirsiniz.");if(retry&&!running.contains(key))states.remove(key);JSONObject existing=states.get(key);if(existing!=null&&!"ready".equals(existing.optString("status")))return new JSONObject(existing.toString());if(running.size()>=12)return new JSONObject().put("status","queued");synchronized(this){if(!running.add(key))return new JSONObject().put("status","loading");states.put(key,new JSONObject().put("status","loading"));workers.execute(()->load(owner,file,full,key));return new JSONObject().put("status","loading");}}
    /**
     * The interned "owner:id" lock serializes the thumbnail and full loads of one file, so the
     * content is downloaded once and both reuse .data. Plaintext goes to a uniquely named .part
     * and is hashed as it streams. It is renamed into place only when the length and SHA-256 hex
     * match the message, and only if the account did not change during or after the download. The
     * thumbnail is rebuilt each time from .data. Any exception records an "error" state. finally
     * deletes the .part, which is a no-op after a successful rename, frees the running slot and
     * notifies the app's own package.
     */
    private void load(String owner,JSONObject file,boolean full,String key){File tmp=null;NativeBridge bridge=null;try{String id=file.getString("id");File target=path(owner,id,".data");synchronized((owner+":"+id).intern()){if(!target.isFile()){trim(owner,id);tmp=path(owner,id,"."+UUID.randomUUID()+".part");bridge=new NativeBridge(null,context);MessageDigest digest=MessageDigest.getInstance("SHA-256");try(OutputStream out=new FileOutputStream(tmp)){ChunkPipeline.download(file,bridge,()->{if(!owner.equals(history.owner()))throw new SecurityException("Hesap değişti.");},plain->{out.write(plain);digest.update(plain);},p->{});}long size=tmp.length();if(!owner.equals(history.owner()))throw new SecurityException("Hesap değişti.");if(size!=file.getLong("size")||!CryptoCore.hex(digest.digest()).equals(file.getString("sha256")))throw new SecurityException("Görsel doğrulanamadı.");if(!tmp.renameTo(target))throw new IOException("Görsel önbelleğe alınamadı.");}JSONObject thumb=thumbnail(target,file.getString("mime"));if(thumb!=null)try(OutputStream o=new FileOutputStream(path(owner,id,".jpg"))){o.write(CryptoCore.un64(thumb.getString("data")));}}if(!full&&!path(owner,id,".jpg").isFile())throw new IOException("Önizleme oluşturulamadı. Kaydedip açabilirsiniz.");states.put(key,new JSONObject().put("status","ready").put("url",url(owner,id,full?"content":"thumbnail")));}catch(Exception e){try{states.put(key,new JSONObject().put("status","error").put("error","Görsel yüklenemedi. Yeniden deneyebilir veya kaydedebilirsiniz."));}catch(Exception ignored){}}finally{if(tmp!=null)tmp.delete();if(bridge!=null)bridge.close();running.remove(key);context.sendBroadcast(new android.content.Intent("com.example.persomes.preview.CONNECTION").setPackage(context.getPackageName()).putExtra("event","media"));}}
    WebResourceResponse response(Uri uri,Map<String,String>headers)throws Exception{String[]parts=uri.getPath().split("/");if(parts.length!=5||!"media".equals(parts[1])||!parts[2].equals(history.owner())||!parts[3].matches("[a-f0-9]{24}")||!Arrays.asList("content","thumbnail").contains(parts[4]))throw new SecurityException();boolean thumb="thumbnail".equals(parts[4]);File f=path(parts[2],parts[3],thumb?".jpg":".data");if(!f.isFile())throw new FileNotFoundException();String mime=thumb?"image/jpeg":new JSONObject(new String(Files.readAllBytes(path(parts[2],parts[3],".meta").toPath()),java.nio.charset.StandardCharsets.UTF_8)).getString("mime");if(!supported(mime))throw new SecurityException();long start=0,end=f.length()-1;String range=headers.get("Range")!=null?headers.get("Range"):headers.get("range");boolean ranged=range!=null;if(ranged){java.util.regex.Matcher m=java.util.regex.Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range);if(!m.matches())throw new IOException();start=Long.parseLong(m.group(1));if(!m.group(2).isEmpty())end=Math.min(end,Long.parseLong(m.group(2)));if(start>end||end>=f.length())return new WebResourceResponse(mime,null,416,"Range Not Satisfiable",Map.of("Content-Range","bytes */"+f.length()),new java.io.ByteArrayInputStream(new byte[0]));}FileInputStream in=new FileInputStream(f);in.getChannel().position(start);long count=Math.max(0,end-start+1);/* stops reading once the requested range has been served */FilterInputStream bounded=new FilterInputStream(in){long left=count;public int read()throws IOException{if(left<=0)return -1;int b=super.read();if(b>=0)left--;return b;}public int read(byte[]b,int off,int len)throws IOException{if(left<=0)return -1;int n=in.read(b,off,(int)Math.min(len,left));if(n>0)left-=n;return n;}};Map<String,String>out=new HashMap<>();out.put("Content-Length",""+count);out.put("Cache-Control","no-store");out.put("Accept-Ranges","bytes");out.put("X-Content-Type-Options","nosniff");if(ranged)out.put("Content-Range","bytes "+start+"-"+end+"/"+f.length());return new WebResourceResponse(mime,null,ranged?206:200,ranged?"Partial Content":"OK",out,bounded);}
}
