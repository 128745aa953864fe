/*
 * Manages one process-wide binding to MultiPlayerService through static fields guarded by a single
 * lock. StartService stops any running instance, starts the service and binds; BindService hands
 * the listener the bound instance, either at once or when the binding connects. A small state
 * number tracks the binding: a bind requested while another is pending is redone on connect, and a
 * connect arriving after an unbind undoes itself. StopServiceProperly lets a hosting instance stop
 * its game before the unbind and stop.
 */
package com.quadaren.pan.multiplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quadaren.pan.misc.Tools;

public class MultiPlayerServiceFacade {
    public interface ConnectedListener {
        void onConnectedListener( MultiPlayerService service );
    }

    private static ServiceConnection _connection = null;
    private static ConnectedListener _listener = null;
    private static Activity _activity = null;
    private static final Object _locker = new Object();
    private static volatile int _state = 0; // 0-none, 1-binding started, 2-waiting to unbind, 3-binded

    /**
     * Scans the system's running services for this service's class name.
     */
    public static boolean IsRunning(Activity act) {
        Tools.LogDebug("MultiPlayerServiceFacade - IsRunning");
        ActivityManager manager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        String connServiceClassName = MultiPlayerService.class.getName();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String serviceName = service.service.getClassName();
            if (connServiceClassName.equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    public static MultiPlayerService GetBoundService() {
        return MultiPlayerService.BoundService;
    }

    public static void StartService(Activity activity, ConnectedListener listener) {
        Tools.LogDebug("MultiPlayerServiceFacade - StartService");
        // Any earlier instance is stopped first, so each start begins a fresh session.
        StopServiceProperly(activity,true);
        Intent intent = new Intent(activity.getBaseContext(), MultiPlayerService.class);
        activity.startService(intent);
        BindService(activity,listener);
    }

    private static void UnbindAndStop(Activity activity) {
        synchronized (_locker) {
            Tools.LogDebug("MultiPlayerServiceFacade - UnbindAndStop");
            try {
                if (IsRunning(activity)) {
                    UnbindService(activity);
                    activity.stopService(new Intent(activity, MultiPlayerService.class));
                }
                // Resetting to 0 after unbinding makes a still-pending onServiceConnected unbind
                // itself.
                _state = 0;
            } catch (Exception ex) {
                Tools.Log("MultiPlayerServiceFacade - StopService: " + ex.toString());
            }
        }
    }

    /**
     * The lock is held while the listener runs and while onServiceConnected calls BindService
     * again; Java monitors are reentrant, so that nested call does not block.
     */
    public static void BindService(final Activity activity, ConnectedListener listener) {
        synchronized (_locker) {
            Tools.LogDebug("MultiPlayerServiceFacade - BindService");
            _activity = activity;
            _listener = listener;
            if(_state==0)
                _state = 1;
            else if (MultiPlayerService.BoundService == null)
                _state = 2;
            if (MultiPlayerService.BoundService != null)
                listener.onConnectedListener(MultiPlayerService.BoundService);
            else {
                _connection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        synchronized (_locker) {
                            Tools.LogDebug("MultiPlayerServiceFacade - onServiceConnected");
                            // State 1 is a normal first connect: publish the instance, notify the
                            // latest listener, and mark the binding as established.
                            if(_state==1) {
                                MultiPlayerService.BoundService = ((MultiPlayerService.LocalBinder) service).getService();
                                if(_listener!=null)
                                    _listener.onConnectedListener(MultiPlayerService.BoundService);
                                _state = 3;
                            } else if(_state==2) {
                                //Re-bind
                                MultiPlayerService.BoundService = null;
                                activity.unbindService(this);
                                // Both the connection that fired and the newest pending one are
                                // released before a fresh bind starts from state 0.
                                if (_connection != this) _activity.unbindService(_connection);
                                _connection = null;
                                _state = 0;
                                BindService(_activity, _listener);
                            } else {
                                MultiPlayerService.BoundService = null;
                                activity.unbindService(this);
                                _connection = null;
                                _state = 0;
                            }
                        }
                    }
                    public void onServiceDisconnected(ComponentName className) {
                        MultiPlayerService.BoundService = null;
                        Tools.LogDebug("MultiPlayerServiceFacade - onServiceDisconnected");
                    }
                };
                Intent intent = new Intent(activity.getBaseContext(), MultiPlayerService.class);
                // Flag 0 omits BIND_AUTO_CREATE, so this binding connects only to a service that
                // was started, as StartService does.
                activity.bindService(intent, _connection, 0);
            }
        }
    }

    /**
     * Unbinds only an established binding; the state returns to 0 in every case.
     */
    public static void UnbindService(Activity activity) {
        synchronized (_locker) {
            Tools.LogDebug("MultiPlayerServiceFacade - UnbindService");
            if (_state == 3) {
                if (MultiPlayerService.BoundService != null) {
                    MultiPlayerService.BoundService = null;
                    activity.unbindService(_connection);
                    Tools.LogDebug("MultiPlayerServiceFacade - unbinded");
                }
                _connection = null;
            }
            _state = 0;
        }
    }

    public static boolean IsGameStarted() {
        Tools.LogDebug("MultiPlayerServiceFacade - IsGameStarted");
        return MultiPlayerService.BoundService != null && MultiPlayerService.BoundService.isGameStarted();
    }

    public static void StopServiceProperly(final Activity activity, boolean informOthers) {
        Tools.LogDebug("MultiPlayerServiceFacade - StopServiceProperly");
        MultiPlayerService service = GetBoundService();
        // Only a host stops its game here; clients just unbind and stop.
        if (service!=null && service.getRole() == MultiPlayerService.ERole.Host)
            service.getHostProcessor().stopGame(informOthers);
        UnbindAndStop(activity);
    }
}
