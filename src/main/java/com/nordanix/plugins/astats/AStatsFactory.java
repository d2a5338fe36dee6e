package com.nordanix.plugins.astats;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Builds an Analytics facade from the services configured in the properties map. Currently only
 * Kontagent can be added.
 */
public class AStatsFactory {
	
	private static final String GLUDEBUG_KEY_GLUANALYTICS_MODE = "GLUANALYTICS_MODE";
	private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
	
	private static final InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();
	
	private final Context mApplicationContext;
	private final EventBus mEventBus;
	private final long mMaxCallDurationMillis;
	
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	
	/**
	 * Constructs a new state with the context used to obtain settings and
	 * properties.
	 * 
	 * @param context
	 */
	public AStatsFactory(Context context)
	{
		// A limit of 0 turns off the stopwatch proxies.
		this(context, 0);
	}
	
	/**
	 * Constructs a new state with the context used to obtain settings and
	 * properties.
	 * 
	 * @param context
	 *            The context is reduced down to the
	 *            {@link Context#getApplicationContext() application context}.
	 * @param maxCallDurationMillis
	 *            See {@link #mMaxCallDurationMillis}
	 */
	public AStatsFactory(Context context, long maxCallDurationMillis)
	{
		Common.require(context != null, "context == null");
		
		// Keeping only the application context avoids holding on to an Activity.
		mApplicationContext = context.getApplicationContext();
		mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
		mMaxCallDurationMillis = maxCallDurationMillis;
        
        mLog.info("AStats Version: {}", "2.10.2");
	}
		
	/**
	 * Creates a {@link Analytics} initialized with the specified services given the
	 * specified properties.
	 * 
	 * @param properties
	 *            Example: ASTATS_KONTAGENT_KEY
	 */
	public Analytics createAnalytics(Map<String, String> properties, boolean preLoadResources,
			Boolean logCheat, Map<Integer,String> analyticsData)
	{
		// Build out the analyticsData map
		Map<Integer, String> finalAnalyticsData = AnalyticsData.buildDefault(mApplicationContext);
		// Entries from the caller replace default entries that have the same key.
		finalAnalyticsData.putAll(analyticsData);
		
		List<AnalyticsImpl> impls = new ArrayList<>();
		
		// Check the services in a particular order
		
        // Kontagent
        AnalyticsImpl kontagentImpl = createKontagentImpl(properties, logCheat, finalAnalyticsData);
        // Without a Kontagent key the list stays empty, and Analytics is built with no services.
        if (kontagentImpl != null)
        {
            impls.add(kontagentImpl);
        }
		
		// Decorate the analytics services with stopwatch proxies to help track 
		// performance across services.
		for (int i = 0; i < impls.size(); ++i)
			impls.set(i, wrapObject(impls.get(i), AnalyticsImpl.class));
		
		Analytics analytics = new Analytics(impls, mEventBus);
		analytics.startSession();
		
		return analytics;
	}
	
	private AnalyticsImpl createKontagentImpl(Map<String, String> properties, Boolean logCheat, Map<Integer, String> analyticsData)
	{
    	AnalyticsImpl result;
    	String key = getProperty(properties, "ASTATS_KONTAGENT_KEY");
    	
    	if (TextUtils.isEmpty(key))
    	{    		
    		result = null;
    	}
    	else
    	{
            // An explicit logCheat always wins. The .gludebug file is read only when it is null.
            if (logCheat == null)
            {
            	// Check GluDebugFile
        		String gludebugMode = null;
        		try
				{
        			gludebugMode = readModeOverride(GLUDEBUG_KEY_KONTAGENT_MODE);
				}
				catch (IOException e)
				{
					mLog.warn("Failed to read mode override", e);
				}
				
				// Only the exact value "test" turns logCheat on. Any other value, a missing file
				// or a read failure leaves it off.
				if (gludebugMode != null && gludebugMode.equals("test"))
				{
					logCheat = true;
					
					// Using override from .gludebug
					mLog.debug("Using .gludebug Kontagent Mode override: {}", gludebugMode);
				}
            }
            
    		// A null logCheat becomes false.
    		result = new Kontagent(mApplicationContext, key, logCheat != null ? logCheat : false, analyticsData);
    	}
    	
    	return result;
	}
	
	/**
	 * Creates a new class that implements this interface and invokes each method
	 * on obj, measuring the time a call to obj took. All method calls to the
	 * returned object are done on the current thread.
	 * 
	 * A call is logged when the amount of time is at least the max time allowed.
	 * Wrapping only happens when the max call duration is greater than zero.
	 * 
	 * @param obj
	 *            Usually an instance of {@link AnalyticsImpl AnalyticsImpl}
	 * @param clz
	 *            Usually the {@link Class} {@link AnalyticsImpl AnalyticsImpl}
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> T wrapObject(T obj, Class<T> clz)
	{
		T wrapped = obj;
		// With a limit of zero or less, the original object is returned unwrapped.
		if (mMaxCallDurationMillis > 0)
		{
			Class<?>[] interfaces = new Class[] { clz };
			
			InvocationHandler invocationHandler =
					new StopwatchInvocationHandler(obj, mMaxCallDurationMillis);
			
			// The proxy implements only clz, so callers must use it through that interface.
			wrapped = (T) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces,
					invocationHandler);
		}
		
		return wrapped;
	}
	
	private static File getGluDebugFile()
	{
		// A properties file at the root of external storage.
		return new File(Environment.getExternalStorageDirectory(), ".gludebug");
	}
	
	/**
	 * Returns the mode override of the passed in key from the .gludebug property
	 * file.
	 * 
	 * @param key
	 * @return The mode override value, <code>null</code> if there is no value or the
	 *         file does not exist.
	 * @throws IOException
	 */
	private static String readModeOverride(String key) throws IOException
	{
		String result = null;
		File f = getGluDebugFile();
		
		if (f.exists() && f.isFile())
		{
			InputStream stream = new FileInputStream(f);
			Properties props = new Properties();
			try
			{
				props.load(stream);
			}
			finally
			{
				// The stream is closed even when load fails. The IOException then reaches the
				// caller.
				stream.close();
			}
			
			result = props.getProperty(key);
		}
		
		return result;
	}
	
	private static String getProperty(Map<String, String> props, String key)
	{
		// Values are trimmed before emptyToNull, so surrounding whitespace never reaches a
		// service.
		String result = props.get(key);
		if (result != null)
			result = Common.emptyToNull(result.trim());
		return result;
	}
	
	private static String getPropertyWithDefault(Map<String, String> props, String key, String dflt)
	{
		return or(getProperty(props, key), dflt);
	}
	
	// Creates a proxy of the interface whose methods do nothing and return a "0" value
	@SuppressWarnings("unchecked")
	private static <T> T nullProxy(ClassLoader loader, Class<T> clz)
	{
		return (T) Proxy.newProxyInstance(loader, new Class[] { clz }, NULL_INVOCATION_HANDLER);
	}
	
	private static <T> T or(T value, T dflt)
	{
		return value == null ? dflt : value;
	}
	
	private static class NullInvocationHandler implements InvocationHandler
	{
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			Object result;
			// Object, boxed and array return types and void all get null from the first branch.
			Class<?> rt = method.getReturnType();
			
			// Return the correct "0" value based on the method signature. Not so
			// elegant as it is easy to miss a case, but it is explicit.
			if (!rt.isPrimitive() || rt.equals(void.class))
				result = null;
			else if (rt.isArray())
				throw new UnsupportedOperationException(String.format("Unsupported return type %s",
						rt.toString()));
			else if (rt.equals(int.class))
				result = 0;
			else if (rt.equals(short.class))
				result = (short) 0;
			else if (rt.equals(byte.class))
				result = (byte) 0;
			else if (rt.equals(long.class))
				result = (long) 0;
			else if (rt.equals(char.class))
				result = (char) 0;
			else if (rt.equals(float.class))
				result = (float) 0.0;
			else if (rt.equals(double.class))
				result = (double) 0.0;
			else if (rt.equals(boolean.class))
				result = false;
			else
				throw new UnsupportedOperationException(String.format("Unsupported return type %s",
						rt.toString()));
			
			return result;
		}
		
	}
	
	/**
	 * If the invocation takes longer than {@link AStatsFactory#mMaxCallDurationMillis}
	 * then the time this method took is logged.
	 * 
	 */
	private static class StopwatchInvocationHandler implements InvocationHandler
	{
		private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
		
		private final Object mObj;
		private final long mMaxTimeNano;
		
		/**
		 * 
		 * @param obj
		 *            Usually an instance of {@link AnalyticsImpl AnalyticsImpl}
		 * @param maxTimeMillis
		 *            See {@link #mMaxTimeNano}
		 */
		public StopwatchInvocationHandler(Object obj, long maxTimeMillis)
		{
			mObj = obj;
			// There are 1,000,000 ns per ms. For example, 50 ms becomes 50,000,000 ns.
			mMaxTimeNano = 1000000 * maxTimeMillis;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			Object result;
			
			long start = System.nanoTime();
			try
			{
				// The duration check sits in finally, so slow calls are reported even when they
				// throw.
				result = method.invoke(mObj, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
			finally
			{
				long duration = System.nanoTime() - start;
				
				// Log slow calls
				if (duration >= mMaxTimeNano && mLog.isWarnEnabled())
				{
					// For example, 12,345,678 ns is 12.345678 ms and is printed as "12.346".
					double durationMillis = duration * 1e-6d;
					mLog.warn("Method {}.{}({}) blocked for {}ms", mObj.getClass(), method.getName(),
							args, String.format("%.3f", durationMillis));
				}
			}
			
			return result;
		}
		
	}
	
}
