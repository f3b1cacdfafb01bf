/*
 * Process-wide registry of HeyAutoService instances. It keeps at most one service per concrete
 * class and restarts any registered service that reports it is not working. Both addService and
 * checkAllServices run under one lock, so a check never sees the list while it is being changed.
 */
package pl.meldalia.autostop.mobile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import pl.meldalia.autostop.mobile.utils.L;

public class ServicesMaintenanceManager {
	
	//singleton implementation
	private static class SingletonHolder {
		private static final ServicesMaintenanceManager INSTANCE = new ServicesMaintenanceManager();
	}
	private static final String LOG_TAG = ServicesMaintenanceManager.class.getSimpleName() + App.getAppInstanceLogTag();
	
	private static ArrayList<HeyAutoService> mServicesList = new ArrayList<HeyAutoService>();
	private ReentrantLock mLock = new ReentrantLock();
	
	private ServicesMaintenanceManager() {
	}
	
	public static ServicesMaintenanceManager getManager() {
		return SingletonHolder.INSTANCE;
	}
	
	public void addService(HeyAutoService service) {
		mLock.lock();
		try {
			// only one service per class is kept
			Iterator<HeyAutoService> iterator = mServicesList.iterator();
			while (iterator.hasNext()) {
				HeyAutoService mService = iterator.next();
				// Compares exact classes, so a subclass counts as a separate type. A second
				// instance of a class already listed is dropped without notice, and the first one
				// stays.
				if(service.getClass().equals(mService.getClass()))
					return;
			}
			L.d(LOG_TAG, "added services to maintenance: " + service);
			mServicesList.add(service);
			return;
		} finally {		
			mLock.unlock();
		}
	}
	
	public void checkAllServices() {
		mLock.lock();
		try {
			for(HeyAutoService service : mServicesList) {
				 L.d(LOG_TAG, "checking service: " + service);
				// reInitService runs while the lock is held, so an addService call from another
				// thread waits until the whole pass has finished.
				if(!service.isWorking()) {
				     L.d(LOG_TAG, "re initializing service: " + service);
					service.reInitService();
				}
			}
		} finally {		
			mLock.unlock();
		}		
	}
}
