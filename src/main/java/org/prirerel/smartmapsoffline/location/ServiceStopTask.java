/*
 * Runnable that takes a LocationService out of the foreground, removing its notification, then
 * stops it.
 */
package org.prirerel.smartmapsoffline.location;

public class ServiceStopTask implements Runnable
{
	
	private LocationService service;
	
	ServiceStopTask(LocationService service)
	{
		this.service = service;
		
	}
	
	@Override
	public final void run()
	{
		service.stopForeground(true);
		service.stopSelf();
	}
	
}
