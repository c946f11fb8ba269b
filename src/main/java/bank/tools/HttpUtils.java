/*
 * Sends one form-encoded POST with 30-second connect and read timeouts and returns the response
 * body as a single string. Failures are printed and never thrown, so the caller gets whatever text
 * was read before the error, possibly an empty string.
 */
package bank.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 此类用于与服务器通讯
 */
public final class HttpUtils {

	public static String postForm(String uri, String params) {
		StringBuffer result = new StringBuffer();
		HttpURLConnection con = null;
		BufferedReader in = null;
		DataOutputStream out = null;
		String sign;
		try {
			sign = Md5.md5Hex(ParamsUtils.toSignString(params));
			StringBuffer url = new StringBuffer();
			url.append(params).append("&sign=").append(sign);
			String url1 = new SessionEncoder().encode(url.toString().trim()
					.getBytes("UTF-8"));

			// A null or empty uri returns an empty string before any connection is opened.
			URL url2 = (uri == null) || "".equals(uri) ? null : new URL(uri);
			if (url2 == null) {
				return result.toString();
			}
			con = (HttpURLConnection) url2.openConnection();
			// 设置从主机读取数据超时（单位：毫秒）
			con.setReadTimeout(30000);
			// 设置连接主机超时（单位：毫秒）
			con.setConnectTimeout(30000);
			// 设置通用的请求属性
			con.setRequestProperty("accept", "*/*");
			con.setRequestProperty("connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestMethod("POST");
			con.setUseCaches(false);// 不使用Cache
			con.setInstanceFollowRedirects(true);
			// setDoOutput(true) must come before getOutputStream, which otherwise throws a
			// ProtocolException.
			con.setDoOutput(true);
			// 建立实际的连接
			con.connect();
			out = new DataOutputStream(
					con.getOutputStream());
			// writeBytes sends only the low eight bits of each char in params.
			out.writeBytes(params);
			out.flush();
			out.close();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result.toString();
	}
}
