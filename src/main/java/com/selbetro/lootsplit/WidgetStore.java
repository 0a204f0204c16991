/*
 * Keeps the owner widget's connection state as one JSON object, encrypted with AES/GCM under a key
 * from the Android keystore and written atomically to a no-backup file. A static cached copy,
 * guarded by the class lock, is loaded lazily by read and replaced by save, and callers receive
 * copies of it. Each connection carries a random generation string, and finish, message,
 * clearGeneration and revoke act only while the caller's generation still matches, so results from
 * an older connection are dropped. Removals can record a reason and timestamp in a separate file,
 * which connect deletes.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class WidgetStore {
    private static final String KEY="lootsplit.owner.widget.v1";
    static final String UNAVAILABLE="storageUnavailable";
    static final String REASON_CONNECT="Connection did not finish";
    static final String REASON_IN_APP="Disconnected in app";
    static final String REASON_KEY="Encryption key reset";
    static final String REASON_LEGACY="App sign-out ended an older connection";
    static final String REASON_REJECTED="Owner access rejected";
    interface KeySource{SecretKey key()throws Exception;}
    /**
     * load and save fetch the key through this hook, so it can be replaced; a null key becomes a
     * KeyStoreException, which permanent does not list, so read retries it.
     */
    static volatile KeySource keys=WidgetStore::key;
    private static JSONObject state;
    static final class Corrupt extends Exception{Corrupt(String m){super(m);}}
    /**
     * These are failures a retry cannot fix: read then deletes the stored file and save calls
     * remove, both recording REASON_KEY, while other errors such as I/O or keystore access count
     * as transient.
     */
    static boolean permanent(Throwable e){return e instanceof Corrupt||e instanceof BadPaddingException||e instanceof JSONException||e instanceof KeyPermanentlyInvalidatedException||e instanceof UnrecoverableKeyException;}
    static File file(Context c){return new File(c.getNoBackupFilesDir(),"owner-widget.enc");}

    private static SecretKey key()throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any alias lookup; the key is generated only when the
        // alias is absent, so later calls reuse it.
        store.load(null);if(!store.containsAlias(KEY)){
            KeyGenerator g=KeyGenerator.getInstance("AES","AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(KEY,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            g.generateKey();
        }
        return((SecretKey)store.getKey(KEY,null));
    }

    private static JSONObject empty()throws Exception{
        // A fresh state has a new generation and no token, so any earlier generation held by a
        // caller no longer matches.
        return new JSONObject().put("generation",UUID.randomUUID().toString()).put("message","Connect in My account");
    }
    // Stored layout: 12-byte GCM IV followed by ciphertext and tag
    private static JSONObject load(Context c)throws Exception{
        AtomicFile f=new AtomicFile(file(c));if(!f.getBaseFile().exists())return empty();
        // 29 is the smallest valid file: a 12-byte IV, a 16-byte tag and at least one byte of
        // ciphertext; the upper bound is 256 KiB.
        byte[]data=f.readFully();if(data.length<29||data.length>262144)throw new Corrupt("Invalid storage");
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");SecretKey k=keys.key();if(k==null)throw new KeyStoreException("Key unavailable");
        cipher.init(Cipher.DECRYPT_MODE,k,new GCMParameterSpec(128,data,0,12));
        return new JSONObject(new String(cipher.doFinal(data,12,data.length-12),StandardCharsets.UTF_8));
    }
    static synchronized JSONObject read(Context c){
        // At most two load attempts are made; a permanent error leaves the loop at once instead of
        // retrying.
        if(state==null){Exception last=null;for(int i=0;i<2&&state==null;i++){try{state=load(c);last=null;}catch(Exception e){last=e;if(permanent(e))break;}}
            // On a permanent failure the cache is reset to a fresh state, but this call returns a
            // bare object without generation or message.
            if(state==null){if(last!=null&&permanent(last)){new AtomicFile(file(c)).delete();recordReason(c,REASON_KEY);try{state=empty();}catch(Exception e){state=new JSONObject();}return new JSONObject();}
                // On a transient failure state stays null, so the next read tries the file again;
                // callers see the UNAVAILABLE marker.
                JSONObject u=new JSONObject();try{u.put(UNAVAILABLE,true).put("message",WidgetRefresh.STORAGE_BUSY);}catch(JSONException ignored){}return u;}}
        // The string round trip hands out a copy, so callers cannot change the cache.
        try{return new JSONObject(state.toString());}catch(JSONException e){return new JSONObject();}
    }
    static synchronized void forgetCache(){state=null;}
    private static void save(Context c,JSONObject value)throws Exception{
        // Initialising without an IV lets the provider choose a random one, which is written
        // before the ciphertext to match load's layout; the cache is updated only after
        // finishWrite succeeds.
        AtomicFile f=new AtomicFile(file(c));FileOutputStream out=null;try{Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");SecretKey k=keys.key();if(k==null)throw new KeyStoreException("Key unavailable");cipher.init(Cipher.ENCRYPT_MODE,k);byte[]data=cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));out=f.startWrite();out.write(cipher.getIV());out.write(data);f.finishWrite(out);state=value;}catch(Exception e){if(out!=null)f.failWrite(out);if(permanent(e))remove(c,REASON_KEY);throw e;}
    }
    static synchronized String connect(Context c,String token)throws Exception{JSONObject j=empty().put("token",token).put("message","Checking owner access…");save(c,j);new AtomicFile(reasonFile(c)).delete();return j.getString("generation");}
    static synchronized boolean finish(Context c,String generation,JSONObject data,String message)throws Exception{
        // Stored snapshot id 7 against incoming id 5 returns false; an incoming id of 0 or missing
        // skips this check.
        JSONObject current=read(c);if(!generation.equals(current.optString("generation")))return false;
        JSONObject verified=current.optJSONObject("snapshot");
        if(data!=null&&verified!=null&&data.optLong("snapshotId")>0&&verified.optLong("snapshotId")>data.optLong("snapshotId"))return false;
        // With the same task id, fetched revision 3 and saved revision 4, the saved task and its
        // warning replace the fetched ones.
        if(data!=null&&verified!=null){JSONObject fetched=data.optJSONObject("task"),saved=verified.optJSONObject("task");if(fetched!=null&&saved!=null&&fetched.optString("id").equals(saved.optString("id"))&&fetched.optLong("revision")<saved.optLong("revision")){data.put("task",saved);data.put("warning",verified.optString("warning"));}}
        current.put("snapshot",data==null?JSONObject.NULL:data).put("message",message);save(c,current);return true;
    }
    static synchronized boolean message(Context c,String generation,String message)throws Exception{JSONObject j=read(c);if(!generation.equals(j.optString("generation")))return false;j.put("message",message);save(c,j);return true;}
    static synchronized boolean clear(Context c,String token){
        // With a token, only a readable state holding that same token is cleared; a null token is
        // an in-app disconnect and clears unconditionally.
        if(token!=null){JSONObject j=read(c);if(j.optBoolean(UNAVAILABLE)||!token.equals(j.optString("token")))return false;}
        return remove(c,token==null?REASON_IN_APP:REASON_LEGACY);
    }
    /**
     * The reason is recorded only when a file existed, and the result is always true.
     */
    static synchronized boolean remove(Context c,String reason){boolean removed=file(c).exists();new AtomicFile(file(c)).delete();try{state=empty();}catch(Exception e){state=new JSONObject();}if(removed&&reason!=null)recordReason(c,reason);return true;}
    static synchronized boolean clearGeneration(Context c,String generation,String reason){if(!generation.equals(read(c).optString("generation")))return false;return remove(c,reason);}
    /**
     * revoke wipes the state, then saves a fresh one with a new generation that carries only the
     * message.
     */
    static synchronized boolean revoke(Context c,String generation,String message)throws Exception{if(!generation.equals(read(c).optString("generation")))return false;remove(c,REASON_REJECTED);save(c,empty().put("message",message));return true;}
    static File reasonFile(Context c){return new File(c.getNoBackupFilesDir(),"owner-widget-disconnect.json");}
    /**
     * Write failures are discarded through failWrite and otherwise ignored.
     */
    static synchronized void recordReason(Context c,String reason){try{AtomicFile f=new AtomicFile(reasonFile(c));FileOutputStream out=f.startWrite();try{out.write(new JSONObject().put("reason",reason).put("at",System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));f.finishWrite(out);}catch(Exception e){f.failWrite(out);}}catch(Exception ignored){}}
    /**
     * Files over 4096 bytes, unreadable files and entries with an empty reason all yield null.
     */
    static synchronized JSONObject lastDisconnect(Context c){try{AtomicFile f=new AtomicFile(reasonFile(c));if(!f.getBaseFile().exists())return null;byte[]b=f.readFully();if(b.length>4096)return null;JSONObject j=new JSONObject(new String(b,StandardCharsets.UTF_8));return j.optString("reason").isEmpty()?null:j;}catch(Exception e){return null;}}
    static String disconnectNote(Context c){JSONObject j=lastDisconnect(c);if(j==null)return"";long at=j.optLong("at");return j.optString("reason")+(at>0?" · "+WidgetRows.clock(at):"");}
    static synchronized String deviceId(Context c){
        File f=new File(c.getNoBackupFilesDir(),"owner-widget-device.txt");
        // Only a 36-character string of lowercase hex digits and hyphens is reused; anything else
        // is replaced by a new UUID, and any failure returns an empty string.
        try{if(f.exists()){String v=new String(new AtomicFile(f).readFully(),StandardCharsets.UTF_8);if(v.matches("[a-f0-9-]{36}"))return v;}
            String v=UUID.randomUUID().toString();try(FileOutputStream out=new FileOutputStream(f)){out.write(v.getBytes(StandardCharsets.UTF_8));}return v;
        }catch(Exception e){return"";}
    }
}
