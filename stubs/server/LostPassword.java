// Stands in for the IM server's password recovery (code -69, on a connection that has not logged in) and for the SMS gateway behind it, which here prints the code.
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * "phone": sends that user a verification code; "phone\tcode\tpassword": sets the password when
 * the code is the one sent. Answers "S", or "F\tPara Err" for an unknown phone or a wrong code.
 */
final class LostPassword {
	static final byte CODE = -69;

	private final Data data;
	/** phone -> the code last sent to it. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();

	LostPassword(Data data) {
		this.data = data;
	}

	synchronized String handle(String[] f) {
		Data.User user = null;
		for (Data.User u : data.users.values()) {
			if (u.tel.equals(f[0])) {
				user = u;
			}
		}
		if (user == null) {
			return "F\tPara Err";
		}
		if (f.length < 3 || f[1].isEmpty()) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(user.tel, code);
			System.out.println("SMS to " + user.tel + ": 您的验证码是 " + code);
			return "S";
		}
		if (!f[1].equals(codes.get(user.tel)) || f[2].isEmpty()) {
			return "F\tPara Err";
		}
		codes.remove(user.tel);
		user.password = f[2];
		return "S";
	}
}
