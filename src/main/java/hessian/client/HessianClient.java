/*
 * Performs one Hessian remote call over HTTP POST each time call runs: it opens a fresh
 * connection, writes the method name and parameters through the micro Hessian writer, checks the
 * HTTP status, then parses the reply. The connection, streams and Hessian reader and writer live
 * in shared instance fields that call fills in and clears again in its finally block.
 * openConnection2 must run before any writing, and openInput only after the response code has been
 * read. call is synchronized because every invocation reuses those fields.
 */
package hessian.client;

import com.caucho.hessian.micro.MicroHessianInput;
import com.caucho.hessian.micro.MicroHessianOutput;
import com.zentedor.mdcoder.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class HessianClient {
    public String url = null;
    public HttpURLConnection connection = null;
    public OutputStream output = null;
    public InputStream input = null;
    public MicroHessianOutput hessianOutput = null;
    public MicroHessianInput hessianInput = null;
    
    public HessianClient(String url){
        this.url = url;
    }
    
    public final void openInput() throws IOException {
        // Reading is only valid once the request has been sent; the 50 KB buffer lets the Hessian
        // parser read from memory instead of the socket for each small read.
        input = new BufferedInputStream(connection.getInputStream(), 50 * 1024);
        hessianInput= new MicroHessianInput(input);
    }
    
    public final void openConnection2() throws IOException {

        URL wsUrl = new URL(url);
        connection = (HttpURLConnection) wsUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive"); 
        connection.setRequestProperty("Content-Type", "x-application/hessian");

        connection.setDoOutput(true);

        // Connecting gives up after 15 s, but a read may wait up to 180 s, so a slow server can
        // hold call, and its lock, for three minutes.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(180000);
        connection.connect();   

        // The output is buffered, so nothing is guaranteed to reach the server until output.flush
        // in call.
        output = new BufferedOutputStream(connection.getOutputStream(), 50 * 1024);
        hessianOutput = new MicroHessianOutput(output);

    }

    /**
     * Sends a Hessian call and reads the reply as a Vector.
     * Any failure is rethrown as a plain Exception carrying its message.
     */
    public synchronized Object call(String methodName, Vector params) throws Exception {
        Object result = null;
        String msgErr = null;
        try {
            Date d1 = new Date();
            openConnection2();
            hessianOutput.startCall(methodName);
            Log.debug("HessianClient: start call. ::" + methodName); 
            // Parameters are written in vector order; a null params vector throws here and is
            // reported like any other failure.
            for (int i = 0; i < params.size(); i++) {
                hessianOutput.writeObject(params.elementAt(i));
            }
            hessianOutput.completeCall();

            output.flush();
            Date d2 = new Date();
            Log.debug("HessianClient: Building/Sending of Request "+ new Long(d2.getTime()-d1.getTime()).toString() + "ms");
            Date d3 = new Date();
            // getResponseCode blocks until the server answers, so the d3 to d4 interval measures
            // server wait time.
            int code = connection.getResponseCode(); 
            if (code == HttpURLConnection.HTTP_OK) {
                Date d4 = new Date();
                Log.debug("HessianClient: Waiting for Server Response "+ new Long(d4.getTime()-d3.getTime()).toString() + "ms");

                Date d5 = new Date();
                openInput();
                hessianInput.startReply();
                result = hessianInput.readObject(Vector.class);
                hessianInput.completeReply();
                Date d6 = new Date();
                Log.debug("HessianClient: Reading of Response "+ new Long(d6.getTime()-d5.getTime()).toString() + "ms");
            } else {
                // A non-200 status becomes an IOException so it follows the same error path as
                // transport failures.
                throw new IOException("HTTP response code: " + code);
            }

        } catch (Exception ex) {
           // Some exceptions carry no message, so toString keeps at least the exception class
           // name.
           msgErr = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            // Cleanup runs on success and failure alike and nulls the fields, so the next call
            // starts with a new connection.
            try {
                if (input !=null) {
                    input.close();
                }
                input =null;
                
                if (output !=null) {
                    output.close();
                }
                output =null;
                
                if (connection != null) {
                    connection.disconnect();
                }
                connection=null;
                
                hessianOutput=null;
                hessianInput=null;
                
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } 
        
        // Throwing here instead of in the catch block makes sure connection state has been cleared
        // first.
        if (msgErr != null) {
            throw new Exception(msgErr);
        }
        
        return result;
    }
}
