package app.ui.handlers;

import com.renvorio.mdcoder.client.TcpClient;
import com.renvorio.mdcoder.ui.screen.SearchCPTScreen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class SearchCPTTcpClient extends TcpClient {
    public final SearchCPTScreen screen;
    public final List list;
    /**
     * Text of the response, decoded once the announced length is reached.
     */
    public StringBuffer received = new StringBuffer();
    private final ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
    public Integer messageLength;

    public SearchCPTTcpClient(SearchCPTScreen searchCPTScreen, List list) {
        this.screen = searchCPTScreen;
        this.list = list;
    }

    @Override
    public void onConnected() throws Exception {
        System.out.println("Connected");
    }

    @Override
    public void onDisconnected() {
        System.out.println("Disconnected");
    }

    @Override
    public void onRead(ByteBuffer buffer) throws Exception {
        // The first four bytes carry the expected length of the response
        if (this.messageLength == null && buffer.remaining() >= 4) {
            this.messageLength = Integer.valueOf(buffer.getInt());
        }
        // Nothing is consumed until the length is known; a first read under four bytes stays in
        // the buffer.
        if (this.messageLength != null && buffer.remaining() > 0) {
            byte[] bArr = new byte[buffer.remaining()];
            buffer.get(bArr);
            this.receivedBytes.write(bArr, 0, bArr.length);
            // Once the bytes reach the announced length the text is handled and the client stops.
            if (this.receivedBytes.size() >= this.messageLength.intValue()) {
                this.received.append(new String(this.receivedBytes.toByteArray(), "UTF-8"));
                System.out.println(this.received);
                SearchCPTScreen.handleImoResponse(this.screen, this.received.toString(), this.list);
                this.screen.tcpClient.stop();
            }
        }
    }
}
