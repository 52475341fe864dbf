/*
 * Sends the studio's audio requests (upload, job-result download, speech synthesis and
 * transcription) through one shared request method over HttpURLConnection. Each public method
 * checks its arguments, wraps its body in a BodyWriter and closes the stream it was given once
 * request returns or fails. request gets a session from CreativeServiceApi on each attempt and
 * sends any body with chunked streaming. It then either copies an audio response into the caller's
 * stream or parses a JSON body. copy applies the size cap, the non-empty rule and the per-chunk
 * token check in both directions.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues the authenticated calls to the studio host. Every transfer is checked against sessionToken,
 * so a request started under one account stops once SessionStore no longer holds that token.
 */
abstract class ApiRequests {
    interface BodyWriter { void write(OutputStream stream) throws IOException; }
    private static final int MAX_AUDIO_BYTES=50*1024*1024;

    @SuppressWarnings("resource")
    private static long copy(InputStream input,OutputStream output,int cap,String sessionToken)throws IOException{
        if(input==null)throw new IOException("文件尚未读取，请重新选择");
        byte[] buffer=new byte[65536];
        long total=0;
        int read;
        while((read=input.read(buffer))!=-1){
            // Checked once per 64 KiB chunk, so a switched account stops the transfer at the next
            // read.
            if(!SessionStore.isCurrentToken(sessionToken))throw new IOException("账户已切换");
            total+=read;
            if(total>cap)throw new TaskApiClient.HttpStatusException(413,"音频内容超过大小限制，请选择50MB以内文件");
            output.write(buffer,0,read);
        }
        if(total==0)throw new IOException("文件内容为空，请重新选择");
        return total;
    }

    private static void write(byte[] bytes,OutputStream output)throws IOException{output.write(bytes);}
    private static void writeMultipart(byte[] prefix,InputStream audio,String sessionToken,byte[] suffix,OutputStream output)throws IOException{output.write(prefix);copy(audio,output,MAX_AUDIO_BYTES,sessionToken);output.write(suffix);}
    private static void uploadAudio(InputStream audio,String sessionToken,OutputStream output)throws IOException{copy(audio,output,MAX_AUDIO_BYTES,sessionToken);}

    @SuppressWarnings("resource")
    private static byte[] readAll(InputStream input,int cap,String sessionToken)throws IOException{
        try(InputStream closing=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){
            // A missing stream yields an empty array, while a present but empty stream fails in
            // copy.
            if(input==null)return new byte[0];
            copy(input,output,cap,sessionToken);
            return output.toByteArray();
        }
    }

    @SuppressWarnings("resource")
    private static JSONObject request(ApiConfig api,String path,String type,BodyWriter writer,JSONObject headers,OutputStream stream,String sessionToken)throws IOException{
        try{
            // Only bodiless GETs get a second attempt after a 401, because a streamed body cannot
            // be written again.
            boolean retry=writer==null;
            for(int attempt=0;attempt<(retry?2:1);attempt++){
                JSONObject session=CreativeServiceApi.ensureSession(api,sessionToken);
                HttpURLConnection connection=(HttpURLConnection)new URL("https://studio.example"+path).openConnection();
                try{
                    // Redirects are not followed, so a 3xx response falls into the non-2xx branch
                    // below; the read timeout is 20.5 minutes.
                    connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(20000);connection.setReadTimeout(1230000);connection.setRequestMethod(retry?"GET":"POST");
                    connection.setRequestProperty("Authorization","Bearer "+session.getString("token"));connection.setRequestProperty("Cache-Control","no-store");
                    // Caller headers are set after the defaults, so a repeated name replaces the
                    // default value.
                    for(Iterator<String> names=headers.keys();names.hasNext();){String name=names.next();connection.setRequestProperty(name,headers.getString(name));}
                    if(writer!=null){
                        connection.setDoOutput(true);connection.setChunkedStreamingMode(65536);connection.setRequestProperty("Content-Type",type);
                        try(OutputStream output=connection.getOutputStream()){writer.write(output);}
                    }
                    int code=connection.getResponseCode();
                    // A 401 clears the stored session when it still holds the rejected token; on a
                    // GET's first attempt the loop retries with a new session, and otherwise the
                    // 401 is thrown below.
                    if(code==401){
                        CreativeServiceApi.clearSessionIfMatches(sessionToken,session.getString("token"));
                        if(retry&&attempt==0)continue;
                    }
                    if(code<200||code>=300){
                        String message="音频请求暂未确认，请核对原任务或保留当前输入。";
                        // The body's "error" field replaces the default message when it parses; an
                        // empty, unreadable or non-JSON body keeps the default, but a 413 from an
                        // error body over 64 KiB propagates.
                        try{message=new JSONObject(new String(readAll(connection.getErrorStream(),65536,sessionToken),StandardCharsets.UTF_8)).optString("error",message);}catch(TaskApiClient.HttpStatusException failure){throw failure;}catch(Exception ignored){}
                        throw new TaskApiClient.HttpStatusException(code,message);
                    }
                    if(stream!=null){
                        String contentType=connection.getContentType();
                        // The type must start with "audio/" ignoring case, so "Audio/MPEG" passes.
                        if(contentType==null||!contentType.toLowerCase(Locale.US).startsWith("audio/"))throw new IOException("服务未返回音频，原成果仍保留");
                        long bytes;try(InputStream input=connection.getInputStream()){bytes=copy(input,stream,MAX_AUDIO_BYTES,sessionToken);}
                        // A declared length that differs from the copied count, say 1000 declared
                        // and 998 received, rejects a truncated download; without the header the
                        // count is accepted.
                        String expected=connection.getHeaderField("Content-Length");if(expected!=null&&Long.parseLong(expected)!=bytes)throw new IOException("音频传输尚未完整，请重新读取原成果");
                        return new JSONObject().put("bytes",bytes).put("type",contentType);
                    }
                    JSONObject payload=new JSONObject(new String(readAll(connection.getInputStream(),4*1024*1024,sessionToken),StandardCharsets.UTF_8));
                    // Checked again after parsing, so no payload is returned for an account
                    // switched during the read.
                    if(!SessionStore.isCurrentToken(sessionToken))throw new IOException("账户已切换");
                    return payload;
                }finally{connection.disconnect();}
            }
            throw new IOException("请重新登录后读取音频");
        }catch(Throwable failure){
            throw sneakyThrow(failure);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{throw (T)thrown;}

    static JSONObject upload(ApiConfig api,InputStream audio,String requestId,String mode,String sessionToken)throws IOException,JSONException{
        if(!requestId.matches("[-a-zA-Z0-9]{8,100}")||!mode.matches("ordinary|enhanced"))throw new IllegalArgumentException("上传编号或方式无效");
        JSONObject headers=new JSONObject().put("X-Request-Id",requestId).put("X-Upload-Mode",mode);
        try(InputStream closing=audio){
            JSONObject response=request(api,"/api/music-workshop/jobs","application/octet-stream",output->uploadAudio(audio,sessionToken,output),headers,null,sessionToken);
            // The jobId must be "upload_" plus 32 lowercase hex digits, the same form
            // fetchJobResult requires.
            if(!response.optString("jobId").matches("upload_[a-f0-9]{32}"))throw new IOException("上传回执待核对，请刷新原任务，保留原提交编号");
            return response;
        }
    }

    static void fetchJobResult(ApiConfig api,String jobId,OutputStream stream,String sessionToken)throws IOException{
        if(!jobId.matches("upload_[a-f0-9]{32}"))throw new IllegalArgumentException("音频任务编号无效");
        // A null writer makes this a GET with one retry on 401, and the non-null stream selects
        // the audio-copy branch.
        try(OutputStream closing=stream){request(api,"/api/music-workshop/jobs/"+jobId+"/result",null,null,new JSONObject(),stream,sessionToken);}
    }

    static JSONObject synthesizeSpeech(ApiConfig api,JSONObject body,OutputStream stream,String sessionToken)throws IOException{
        String text=body.optString("input");
        // Whitespace-only input is rejected, and the 4096 limit counts the UTF-16 chars of the
        // untrimmed text.
        if(text.trim().isEmpty()||text.length()>4096)throw new TaskApiClient.HttpStatusException(400,"朗读文本为1—4096字符，请按章节分段。");
        byte[] payload=body.toString().getBytes(StandardCharsets.UTF_8);
        try(OutputStream closing=stream){
            return request(api,"/api/voice-studio/speech","application/json; charset=utf-8",output->write(payload,output),new JSONObject(),stream,sessionToken);
        }
    }

    static JSONObject transcribe(ApiConfig api,String model,InputStream audio,String sessionToken)throws IOException{
        // The allowed characters exclude quotes and line breaks, so the model value cannot end its
        // form part early.
        if(!model.matches("[A-Za-z0-9_.:/-]{1,120}"))throw new IllegalArgumentException("请选择转写模型");
        String boundary="Studio"+UUID.randomUUID().toString().replace("-","");
        // Two parts: the model field, then a file part whose header is left open for the audio
        // that writeMultipart streams between prefix and suffix.
        byte[] prefix=(("--"+boundary+"\r\n")+"Content-Disposition: form-data; name=\"model\"\r\n\r\n"+model+"\r\n"+"--"+boundary+"\r\n"+"Content-Disposition: form-data; name=\"file\"; filename=\"reference-audio\"\r\n"+"Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] suffix=("\r\n--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8);
        try(InputStream closing=audio){
            return request(api,"/api/voice-studio/transcriptions","multipart/form-data; boundary="+boundary,output->writeMultipart(prefix,audio,sessionToken,suffix,output),new JSONObject(),null,sessionToken);
        }
    }
}
