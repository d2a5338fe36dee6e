/*
 * Adapts a class of static methods into an AndroidActivityListener by reflection.
 * createStaticListener loads the class by name, and the listener's constructor binds each of the
 * nine callbacks once to a FunctionProxy through createFunction. createFunction looks for a public
 * method of the same name whose parameters match the abstract listener method, either in full or
 * without the leading Activity. Each callback then forwards its arguments through
 * callFunctionOrLog, which logs and swallows any exception and yields null. A callback with no
 * matching method gets an EmptyFunction, so it does nothing and the key callbacks report false.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AndroidActivityListeners {
    /**
     * One call shape for whatever a callback was bound to; args arrive in the abstract listener
     * method's parameter order.
     */
    private interface FunctionProxy {
        Object call(Object... args) throws Exception;
    }

    private static class AndroidActivityListenerImpl extends AndroidActivityListener {
        private final XLogger _log = XLoggerFactory.getXLogger(getClass());
        private final FunctionProxy onKeyDown;
        private final FunctionProxy onKeyUp;
        private final FunctionProxy onRestart;
        private final FunctionProxy onStart;
        private final FunctionProxy onStop;
        private final FunctionProxy onPause;
        private final FunctionProxy onResume;
        private final FunctionProxy onSaveInstanceState;
        private final FunctionProxy onActivityResult;

        /**
         * All reflective lookups happen here, once per listener; getMethodParameterTypes throws
         * IllegalArgumentException if AndroidActivityListener lacks any of these names, which
         * makes construction fail.
         */
        public AndroidActivityListenerImpl(Class<?> clazz) {
            super();
            this.onKeyDown = createFunction(clazz, AndroidActivityListener.class, "onKeyDown");
            this.onKeyUp = createFunction(clazz, AndroidActivityListener.class, "onKeyUp");
            this.onRestart = createFunction(clazz, AndroidActivityListener.class, "onRestart");
            this.onStart = createFunction(clazz, AndroidActivityListener.class, "onStart");
            this.onStop = createFunction(clazz, AndroidActivityListener.class, "onStop");
            this.onPause = createFunction(clazz, AndroidActivityListener.class, "onPause");
            this.onResume = createFunction(clazz, AndroidActivityListener.class, "onResume");
            this.onSaveInstanceState = createFunction(clazz, AndroidActivityListener.class, "onSaveInstanceState");
            this.onActivityResult = createFunction(clazz, AndroidActivityListener.class, "onActivityResult");
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            callFunctionOrLog(this._log, this.onActivityResult, activity, requestCode, resultCode, data);
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Null comes from an EmptyFunction, a logged failure or a void target method, and is
            // reported as not handled (false); a Boolean result is passed through as is.
            Boolean result = (Boolean) callFunctionOrLog(this._log, this.onKeyDown, activity, keyCode, event);
            return (result != null) ? result.booleanValue() : false;
        }

        @Override
        public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
            Boolean result = (Boolean) callFunctionOrLog(this._log, this.onKeyUp, activity, keyCode, event);
            return (result != null) ? result.booleanValue() : false;
        }

        @Override
        public void onPause(Activity activity) {
            callFunctionOrLog(this._log, this.onPause, activity);
        }

        @Override
        public void onRestart(Activity activity) {
            callFunctionOrLog(this._log, this.onRestart, activity);
        }

        @Override
        public void onResume(Activity activity) {
            callFunctionOrLog(this._log, this.onResume, activity);
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
            callFunctionOrLog(this._log, this.onSaveInstanceState, activity, outState);
        }

        @Override
        public void onStart(Activity activity) {
            callFunctionOrLog(this._log, this.onStart, activity);
        }

        @Override
        public void onStop(Activity activity) {
            callFunctionOrLog(this._log, this.onStop, activity);
        }
    }

    /**
     * Bound when neither signature matches, so a target class only needs to declare the callbacks
     * it uses.
     */
    private static class EmptyFunction implements FunctionProxy {
        @Override
        public Object call(Object... args) {
            return null;
        }
    }

    private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy {
        private final Method method;

        public StaticMethodOptionalFirstArgumentProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // Drops args[0], the Activity: onKeyDown(activity, 4, event) becomes invoke(null, 4,
            // event). This proxy is only built when the abstract signature has at least one
            // parameter, and every caller passes the activity first.
            Object[] tmp = new Object[args.length - 1];
            System.arraycopy(args, 1, tmp, 0, tmp.length);
            return this.method.invoke(null, tmp);
        }
    }

    private static class StaticMethodProxy implements FunctionProxy {
        private final Method method;

        public StaticMethodProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // The null receiver means only a static target method can run; for an instance method
            // invoke throws, and callFunctionOrLog logs it.
            return this.method.invoke(null, args);
        }
    }

    /**
     * Any exception from the call, including InvocationTargetException wrapping the target's own
     * exception, is logged at error level and turned into null, so a failing callback never
     * propagates to the caller.
     */
    private static Object callFunctionOrLog(XLogger log, FunctionProxy func, Object... args) {
        try {
            return func.call(args);
        } catch (Exception e) {
            log.error("Failed to call method", e);
        }
        return null;
    }

    private static FunctionProxy createFunction(Class<?> implClass, Class<?> abstractClass, String methodName) {
        // The parameter types come from the abstract class, so the target must declare exactly
        // those types; getMethod does no widening or boxing.
        return createFunction(implClass, methodName, getMethodParameterTypes(abstractClass, methodName));
    }

    private static FunctionProxy createFunction(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            // Full match first, e.g. static void onPause(Activity) for onPause.
            Method method = clazz.getMethod(methodName, parameterTypes);
            return new StaticMethodProxy(method);
        } catch (NoSuchMethodException e) {
            try {
                // Fallback without the first parameter, e.g. static boolean onKeyDown(int,
                // KeyEvent) matches here. A zero-parameter abstract method skips this step and
                // gets an EmptyFunction.
                if (parameterTypes.length > 0) {
                    Class<?>[] tmp = new Class[parameterTypes.length - 1];
                    System.arraycopy(parameterTypes, 1, tmp, 0, tmp.length);
                    Method method = clazz.getMethod(methodName, tmp);
                    return new StaticMethodOptionalFirstArgumentProxy(method);
                }
            } catch (NoSuchMethodException e2) {
                /* ignore */
            }
        }
        // Reached when both lookups fail; the NoSuchMethodException is dropped without logging.
        return new EmptyFunction();
    }

    public static AndroidActivityListener createStaticListener(String className) throws ClassNotFoundException {
        // Resolves the name with this class's loader and initializes the class; an unknown name
        // throws ClassNotFoundException before any listener exists.
        Class<?> clazz = Class.forName(className);
        return new AndroidActivityListenerImpl(clazz);
    }

    private static Class<?>[] getMethodParameterTypes(Class<?> clazz, String name) {
        // getMethods covers public methods, inherited ones included; the first name match wins, so
        // an overloaded name takes whichever overload the array lists first, an order Java does
        // not specify.
        for (Method method : clazz.getMethods()) {
            if (name.equals(method.getName())) {
                return method.getParameterTypes();
            }
        }
        String message = String.format(Locale.ENGLISH, "No method %s in class %s", name, clazz.getName());
        throw new IllegalArgumentException(message);
    }
}
