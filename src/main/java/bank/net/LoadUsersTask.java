package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * After login: asks for the members of the user's own department (code 37, as the department
 * list request). Its nested LoadDeptTask asks for the departments under the root.
 */
public final class LoadUsersTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(String... params) {
		if (NetService.connectionManager == null) {
			return false;
		}
		ServerRequests manager = NetService.connectionManager;
		return manager.requestDeptList(manager.manager.currentUser.getDeptId());
	}

	public static final class LoadDeptTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(String... params) {
			if (NetService.connectionManager == null) {
				return false;
			}
			return NetService.connectionManager.requestDeptList("0");
		}
	}
}
