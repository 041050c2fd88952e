package com.renvorio.mdchatter.inbox;

import com.renvorio.mdcoder.dao.model.Attachment;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	/**
	 * Copies the stream in 1024-byte chunks; neither stream is closed. With an attachment its
	 * received byte count is updated, and each change of its percentage is reported to the
	 * callback as a successful "getBinaryObject" packet. Read and write failures are thrown.
	 */
	public static void CopyStream(InputStream is, OutputStream os, RpcResultCallback progressCallback, Attachment attachment) throws IOException {
		byte[] bytes = new byte[1024];
		long total = 0;
		int lastProgress = -1;
		for (int count = is.read(bytes); count != -1; count = is.read(bytes)) {
			os.write(bytes, 0, count);
			total += count;
			if (attachment != null && attachment.getFileLength() != null && attachment.getFileLength().longValue() > 0) {
				attachment.updateProgressCompleted(Long.valueOf(total));
				if (progressCallback != null && attachment.getPacketProgress() != lastProgress) {
					lastProgress = attachment.getPacketProgress();
					Map result = new HashMap();
					result.put(RpcErrorStatus.RESULTSTATUS_CODE, RpcErrorStatus.OK);
					try {
						progressCallback.rpcResultCallback("getBinaryObject", null, new RpcErrorStatus(), result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
