/*
 * Keeps the Context passed to its constructor in a private field.
 */
package bank.tools;

import android.content.Context;

/**
 * 保存上下文的类
 */
public final class ContextHolder {
	private Context context;

	public ContextHolder(Context context){
		this.context =  context;
	}
}
