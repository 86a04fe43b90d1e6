/*
 * Fetches JSON descriptions, images and videos over HTTP into a CacheStore. json sends the ETag
 * and Last-Modified validators saved from the last fetch, and follows up to four redirects itself.
 * It unpacks brotli or gzip bodies, then writes a body file and a meta file after pruning the JSON
 * directory. image and video stream into a temporary .part file through download, check its length
 * and SHA, and then move it over the cache entry. download enforces the expected size, a hard
 * limit, thread interruption and an overall time budget, and every failure surfaces as an
 * IOException.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpTransport {
    /**
     * 5 MiB (5,242,880 bytes); it caps the raw body and also each decoded stage, so a small
     * compressed body cannot expand past it.
     */
    private static final long JSON_LIMIT=5L*1024L*1024L;
    private static final long MEDIA_LIMIT=32L*1024L*1024L;
    /**
     * Milliseconds allowed for a whole transfer in download, on top of the per-read timeout set in
     * connect.
     */
    private static final int TOTAL_TIMEOUT=120_000;
    private static final String USER_AGENT="ImperialSchoolViewsTV/"+BuildInfo.VERSION;
    final CacheStore cache;
    public HttpTransport(CacheStore cache){this.cache=cache;}
    /**
     * Redirects are left unfollowed so callers can pass each Location through Protocol.url. With
     * compressed false only identity is requested, so the bytes counted match the expected file
     * size.
     */
    static HttpURLConnection connect(URI uri,boolean compressed)throws IOException{
        HttpURLConnection c=(HttpURLConnection)uri.toURL().openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false);
        c.setUseCaches(false); c.setRequestProperty("User-Agent",USER_AGENT);
        c.setRequestProperty("Accept-Encoding",compressed?"br, gzip":"identity");
        if(compressed)c.setRequestProperty("Accept","application/json");
        return c;
    }
    /**
     * The cache key hashes the URI as first given, not a redirect target. owner is passed on to
     * cache.reserve.
     */
    public JSONObject json(String value,boolean force,String owner)throws IOException,JSONException{
        URI uri=Protocol.url(value);
        String key=CacheStore.hash(uri.toString().getBytes(StandardCharsets.UTF_8));
        File body=new File(cache.json,key+".body"), meta=new File(cache.json,key+".meta");
        JSONObject old=null;
        // A missing or unreadable meta file leaves old null, which makes the request
        // unconditional.
        try{old=new JSONObject(new String(CacheStore.read(meta,10_000),StandardCharsets.UTF_8));}catch(Exception ignored){}
        for(int redirects=0;redirects<4;redirects++){
            HttpURLConnection connection=connect(uri,true);
            try{
                // Validators are sent only when the body file exists, so a 304 can always be
                // answered from disk.
                if(!force&&old!=null&&body.isFile()){
                    String etag=old.optString("etag"); if(!etag.isEmpty())connection.setRequestProperty("If-None-Match",etag);
                    String modified=old.optString("modified"); if(!modified.isEmpty())connection.setRequestProperty("If-Modified-Since",modified);
                }
                if(force)connection.setRequestProperty("Cache-Control","no-cache");
                int code=connection.getResponseCode();
                // The cached body is touched so pruneJson, which deletes the oldest files first,
                // treats it as recently used.
                if(code==304){JSONObject result=new JSONObject(new String(CacheStore.read(body,JSON_LIMIT),StandardCharsets.UTF_8));body.setLastModified(System.currentTimeMillis());return result;}
                // A relative Location is resolved against the current URI. Each hop uses one of
                // the four passes, and after the fourth the loop ends in the exception below.
                if(code>=300&&code<400){String next=connection.getHeaderField("Location"); if(next==null)throw new IOException("Нет адреса перенаправления"); uri=Protocol.url(uri.resolve(next).toString()); continue;}
                if(code!=200)throw new HttpFailure(code);
                // getContentLengthLong gives -1 when the length is unknown, so only a declared
                // oversize is caught here; bounded enforces the limit while reading.
                if(connection.getContentLengthLong()>JSON_LIMIT)throw new IOException("Описание слишком большое");
                byte[] data;
                try(InputStream stream=connection.getInputStream()){data=CacheStore.bounded(stream,JSON_LIMIT);}
                String encoding=connection.getHeaderField("Content-Encoding");
                // For example, "gzip, BR" becomes [gzip, br]; empty entries and identity are
                // dropped.
                ArrayList<String> encodings=new ArrayList<>(); if(encoding!=null)for(String part:encoding.split(",")){String name=part.trim().toLowerCase(Locale.ROOT);if(!name.isEmpty()&&!name.equals("identity"))encodings.add(name);}
                if(encodings.size()>2)throw new IOException("Неизвестное сжатие описания");
                // a .json.br file served without a "br" Content-Encoding still has to be unpacked
                boolean impliedBrotli=uri.getPath().endsWith(".json.br")&&!encodings.contains("br");
                // Codings are listed in the order they were applied, so they are undone
                // last-first: [gzip, br] is decoded br then gzip. An implied br is added after the
                // reversal and so is undone after any declared coding.
                Collections.reverse(encodings); if(impliedBrotli)encodings.add("br");
                for(String name:encodings){
                    // A name other than br or gzip yields a null resource, which
                    // try-with-resources accepts, and it is rejected here.
                    try(InputStream decoder=name.equals("br")?new BrotliInputStream(new ByteArrayInputStream(data)):name.equals("gzip")?new GZIPInputStream(new ByteArrayInputStream(data)):null){if(decoder==null)throw new IOException("Неизвестное сжатие описания");data=CacheStore.bounded(decoder,JSON_LIMIT);}
                }
                // Parsing happens before anything is written, so a body that is not valid JSON
                // never replaces the cached copy.
                JSONObject result=new JSONObject(new String(data,StandardCharsets.UTF_8));
                // The 10,000 extra bytes reserved match the read limit used for the meta file.
                pruneJson(key); cache.reserve(data.length+10_000,owner); CacheStore.atomic(body,data);
                // Missing headers are stored as empty strings, which the validator checks above
                // then skip.
                CacheStore.atomic(meta,new JSONObject().put("etag",Objects.toString(connection.getHeaderField("ETag"),"")).put("modified",Objects.toString(connection.getHeaderField("Last-Modified"),"")).toString().getBytes(StandardCharsets.UTF_8));
                return result;
            }finally{connection.disconnect();}
        }
        throw new IOException("Слишком много перенаправлений");
    }
    /**
     * Deletes body and meta files with the oldest lastModified first until they total under 2 MiB
     * and number fewer than 100. Files whose name starts with the current key are spared. For
     * example, with 100 files at least one must go even if the byte total is small. A file that
     * fails to delete is not subtracted from the totals.
     */
    void pruneJson(String current){
        File[] files=cache.json.listFiles(); if(files==null)return;
        ArrayList<File> items=new ArrayList<>(Arrays.asList(files)); items.sort(Comparator.comparingLong(File::lastModified));
        long total=0; for(File item:items)total+=item.length();
        long maxBytes=2L*1024L*1024L; int maxFiles=100;
        int count=items.size();
        for(File item:items){
            if(total<maxBytes&&count<maxFiles)break;
            if(item.getName().startsWith(current))continue;
            long size=item.length(); if(item.delete()){total-=size;count--;}
        }
    }
    public File image(Protocol.Frame frame,String owner)throws IOException{
        File output=cache.image(frame);
        if(cache.valid(frame))return output;
        // Space is reserved before the download, using the size the frame declares.
        cache.reserve(frame.bytes,owner);
        File temporary=File.createTempFile("frame-",".part",cache.images);
        try{
            download(frame.url,temporary,frame.bytes,MEDIA_LIMIT);
            // The size, the hash and the format's magic bytes must all match what the frame
            // declares.
            if(temporary.length()!=frame.bytes||!CacheStore.sha(temporary).equals(frame.sha)||!ImageFormat.signature(temporary,frame.format))throw new IOException("Кадр изменился при загрузке или повреждён");
            // ATOMIC_MOVE fails instead of copying when an atomic rename is impossible, so the
            // cache entry is either the old file or the fully checked new one.
            Files.move(temporary.toPath(),output.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
            return output;
        }finally{temporary.delete();}
    }
    /**
     * Works like image but checks only the length and SHA.
     */
    public File video(VideoInfo video,String owner)throws IOException{
        File output=cache.video(video.sha);
        if(cache.valid(video))return output;
        cache.reserve(video.bytes,owner);
        File temporary=File.createTempFile("video-",".part",cache.videos);
        try{
            download(video.url,temporary,video.bytes,MEDIA_LIMIT);
            if(temporary.length()!=video.bytes||!CacheStore.sha(temporary).equals(video.sha))throw new IOException("Видео изменилось при загрузке или повреждено");
            Files.move(temporary.toPath(),output.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
            return output;
        }finally{temporary.delete();}
    }
    public static void download(String value,File destination,long expectedSize,long hardLimit)throws IOException{
        URI uri=Protocol.url(value);
        for(int redirects=0;redirects<4;redirects++){
            HttpURLConnection connection=connect(uri,false);
            try{
                int code=connection.getResponseCode();
                if(code>=300&&code<400){String next=connection.getHeaderField("Location");if(next==null)throw new IOException("Нет адреса перенаправления");uri=Protocol.url(uri.resolve(next).toString());continue;}
                if(code!=200)throw new HttpFailure(code);
                long declared=connection.getContentLengthLong();
                // A declared length of -1 (unknown) passes here; a known length must equal
                // expectedSize exactly, so a declared 1001 for an expected 1000 fails.
                if(declared>hardLimit||(declared>=0&&declared!=expectedSize))throw new IOException("Неверный размер файла");
                long downloaded=0,started=System.nanoTime();
                try(InputStream input=connection.getInputStream();FileOutputStream output=new FileOutputStream(destination)){
                    byte[] buffer=new byte[32768];for(int read;(read=input.read(buffer))!=-1;){
                        // Interruption and the time budget are checked only between reads, so a
                        // single stalled read is bounded by the read timeout instead.
                        if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();
                        if(System.nanoTime()-started>totalTimeoutNanos())throw new IOException("Загрузка заняла слишком много времени");
                        // The check stops the transfer as soon as the count passes expectedSize,
                        // before the extra bytes are written.
                        downloaded+=read;if(downloaded>hardLimit||downloaded>expectedSize)throw new IOException("Файл слишком большой");output.write(buffer,0,read);
                    }
                    // The data is flushed to storage before the caller hashes and moves the file.
                    output.getFD().sync();
                }
                // Catches a body that ended early, including one whose length was not declared.
                if(downloaded!=expectedSize)throw new IOException("Файл загружен не полностью");
                return;
            }finally{connection.disconnect();}
        }
        throw new IOException("Слишком много перенаправлений");
    }
    /**
     * 120_000 ms × 1_000_000 = 1.2e11 ns.
     */
    private static long totalTimeoutNanos(){return TOTAL_TIMEOUT*1_000_000L;}
    /**
     * A 404 gets its own message saying the file is not yet published; status lets callers tell
     * the codes apart.
     */
    public static class HttpFailure extends IOException {public final int status;HttpFailure(int status){super(status==404?"Файл ещё не опубликован на сервере":"Сервер недоступен (HTTP "+status+")");this.status=status;}}
}
