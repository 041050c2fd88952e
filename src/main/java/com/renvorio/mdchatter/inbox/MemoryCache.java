/*
 * Holds bitmaps in memory by string key and evicts the least recently used ones once their
 * estimated total bytes pass a limit. put adds each bitmap's size to currentSize, then trimToSize
 * drops entries from the oldest-accessed end until the total fits.
 */
package com.renvorio.mdchatter.inbox;

import android.graphics.Bitmap;

import com.zentedor.mdcoder.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * The third argument, true, selects access order: each get moves its key to the end, so
     * iteration starts at the least recently used entry.
     */
    public Map<String, Bitmap> cache=Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(10,1.5f,true));//Last argument true for LRU ordering
    public long sizeLimit = 100000;
    public long currentSize;

    public MemoryCache(){
        currentSize = 0;
        Log.debug("memory "+Long.toString(Runtime.getRuntime().maxMemory()));
        // The limit is a tenth of the maximum heap; a 64 MB heap gives 6,710,886 bytes, which is
        // logged as 6.4MB.
        setLimit(Runtime.getRuntime().maxMemory()/10);
    }

    public void setLimit(long limit){
        sizeLimit=limit;
        Log.info("MemoryCache will use up to "+sizeLimit/1024./1024.+"MB");
    }

    public Bitmap get(String id){
        try{
        	if (!cache.containsKey(id)) {
            	return null;
        	} else {
        		return cache.get(id);
        	}
        } catch(NullPointerException ex){
        	ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap){
        try{
            synchronized(cache){
            // When a key is replaced, the old bitmap's size is subtracted first so it is not
            // counted twice.
            if(cache.containsKey(id))
                currentSize-=sizeOf( cache.get(id) );
            cache.put(id, bitmap);
            currentSize+=sizeOf(bitmap);
            trimToSize();
            }
        }catch(Throwable th){
            th.printStackTrace();
        }
    }

    public final void trimToSize() {
       Log.info("cache size="+currentSize+" length="+cache.size());
       synchronized(cache){
       // Eviction stops as soon as the total is at or under the limit. With a limit of 100 and
       // entries of 60, 50 and 40 bytes, oldest first, only the 60 is removed, leaving 90.
       if(currentSize>sizeLimit){
          Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator(); //least recently accessed item will be the first one iterated
          while(iter.hasNext()){
             Map.Entry<String, Bitmap> entry = iter.next();
             currentSize-=sizeOf(entry.getValue());
             iter.remove();
             if(currentSize<=sizeLimit)
                break;
          }
          Log.info("Clean cache. New size "+cache.size());
       }
       }
    }

    public Bitmap remove(String id) {
       try {
          if (!cache.containsKey(id)) {
             return null;
          } else {
             return cache.remove(id);
          }
       } catch(NullPointerException ex){
          ex.printStackTrace();
          return null;
       }
    }

    public void clear(){
       try{
          cache.clear();
          currentSize = 0;
       } catch(NullPointerException ex){
          ex.printStackTrace();
       }
    }

    /**
     * Rows times bytes per row, with null counted as zero; for example, 100 rows of 400 bytes give
     * 40,000.
     */
    public long sizeOf(Bitmap bitmap){
        if(bitmap == null)
            return 0;

       return bitmap.getHeight() * bitmap.getRowBytes();
    }
}
