package bank.tools;

/**
 * 请求参数工具。
 */
public final class ParamsUtils {

	/** The string a request's sign is the MD5 of: the parameters and the sign key, as the search requests build it. */
	public static String toSignString(String params) {
		return params + "|SIGN_KEY_PLACEHOLDER";
	}
}
