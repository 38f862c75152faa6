/*
 * Builds every message sent to the Unity side and delivers it through UnityPlayer. Each message is
 * a JSON envelope holding a callback id, a data string and an error string. The data is a map that
 * always gets a boolean "status" key. The error is either an empty string, an {errorCode,
 * errorMessage} object, or, for log messages, a log object. Exceptions become error codes through
 * a fixed mapping.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
    /**
     * Ascending severity levels, from 0 for trace to 4 for error, meant for the logLevel argument
     * of UnitySendLogMessage.
     */
    static final int LOG_LEVEL_TRACE = 0;
    static final int LOG_LEVEL_DEBUG = 1;
    static final int LOG_LEVEL_INFO = 2;
    static final int LOG_LEVEL_WARN = 3;
    static final int LOG_LEVEL_ERROR = 4;

    public static int ExceptionToErrorCodeMap(Throwable e) {
        // Any throwable that matches neither check keeps 10000. Subclasses of JSONException or
        // RemoteException take their parent's code through instanceof.
        int errorCode = 10000;

        if (e instanceof JSONException)
            errorCode = 10002;
        else if (e instanceof RemoteException)
            errorCode = 10001;

        return errorCode;
    }

    public static Map<String, Object> GetDataWithStatus(boolean status, Map<String, Object> dataMap) {
        // The caller's map is changed in place when one is given, so the "status" key also shows
        // up in that map after the call.
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put("status", status);
        return dataMap;
    }

    public static String GetJsonForError(int errorCode) {
        return GetJsonForError(errorCode, "");
    }

    public static String GetJsonForError(int errorCode, String errorMessage) {
        HashMap<String, Object> errorMap = new HashMap<String, Object>();
        errorMap.put("errorCode", errorCode);
        errorMap.put("errorMessage", errorMessage);
        // For example, code 10002 with message "x" gives {"errorCode":10002,"errorMessage":"x"}.
        // Key order is not fixed, because the map is a HashMap.
        return new JSONObject(errorMap).toString();
    }

    public static String GetJsonForException(Throwable e, String diagnostic) {
        StringBuilder mes = new StringBuilder();
        mes.append("exceptionName=");
        mes.append(e.getClass().getCanonicalName());
        mes.append(" exceptionMessage=");
        mes.append(e.getMessage());
        mes.append(" Stacktrace=");
        // The full stack trace is put inside the error message. The error code is then chosen by
        // ExceptionToErrorCodeMap.
        mes.append(Log.getStackTraceString(e));
        mes.append(" Diagnostics=");
        mes.append(diagnostic);

        int errorCode = ExceptionToErrorCodeMap(e);
        return GetJsonForError(errorCode, mes.toString());
    }

    public static String GetJsonForLog(String tag, int logLevel, int logCode, String logMessage) {
        HashMap<String, Object> logMap = new HashMap<String, Object>();
        logMap.put("logLevel", logLevel);
        logMap.put("logCode", logCode);
        logMap.put("logMessage", logMessage);
        logMap.put("logTag", tag);
        return new JSONObject(logMap).toString();
    }

    public static void UnitySendErrorMessage(String gameObject, String methodName, int errorCode) {
        // The cast is needed because a bare null would match both the String and the Map
        // overloads, and the call would not compile.
        UnitySendErrorMessage(gameObject, methodName, errorCode, (Map<String, Object>) null);
    }

    public static void UnitySendErrorMessage(String gameObject, String methodName, int errorCode, String errorMessage) {
        Map<String, Object> map = GetDataWithStatus(false, null);
        String error = GetJsonForError(errorCode, errorMessage);
        UnitySendMessage(gameObject, methodName, new JSONObject(map).toString(), error);
    }

    public static void UnitySendErrorMessage(String gameObject, String methodName, int errorCode, String errorMessage, Map<String, Object> dataMap) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap = GetDataWithStatus(false, dataMap);
        String error = GetJsonForError(errorCode, errorMessage);
        UnitySendMessage(gameObject, methodName, new JSONObject(dataMap).toString(), error);
    }

    public static void UnitySendErrorMessage(String gameObject, String methodName, int errorCode, Map<String, Object> dataMap) {
        String errorMessage = "";
        UnitySendErrorMessage(gameObject, methodName, errorCode, errorMessage, dataMap);
    }

    public static void UnitySendErrorWithDiagnostics(String gameObject, String methodName, int errorCode, String diagnostic) {
        Map<String, Object> map = GetDataWithStatus(false, null);
        String error = GetJsonForError(errorCode, "Diagnostics=" + diagnostic);
        UnitySendMessage(gameObject, methodName, new JSONObject(map).toString(), error);
    }

    public static void UnitySendErrorWithDiagnostics(String gameObject, String methodName, int errorCode, String diagnostic, Map<String, Object> dataMap) {
        String errorMessage = "Diagnostics= " + diagnostic;
        UnitySendErrorMessage(gameObject, methodName, errorCode, errorMessage, dataMap);
    }

    /**
     * A log message is marked with status true, and the log JSON travels in the error slot of the
     * envelope.
     */
    public static void UnitySendLogMessage(String gameObject, String methodName, String tag, int logLevel, int logCode, String logMessage) {
        Map<String, Object> map = new HashMap<String, Object>();
        map = GetDataWithStatus(true, map);
        String error = GetJsonForLog(tag, logLevel, logCode, logMessage);
        UnitySendMessage(gameObject, methodName, new JSONObject(map).toString(), error);
    }

    /**
     * methodName only fills "callbackId". The Unity method actually invoked is always
     * InvokeCallback on the named game object. Data and error are nested as JSON strings, not
     * objects, so the receiver must parse them a second time.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String payload, String error) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("callbackId", methodName);
        map.put("data", payload);
        map.put("error", error);
        UnityPlayer.UnitySendMessage(gameObject, "InvokeCallback", new JSONObject(map).toString());
    }

    public static void UnitySendNativeException(String gameObject, String method, Throwable e) {
        UnitySendNativeException(gameObject, method, e, "none");
    }

    /**
     * With no diagnostic given, the one-argument form passes "none".
     */
    public static void UnitySendNativeException(String gameObject, String method, Throwable e, String diagnostic) {
        String error = GetJsonForException(e, diagnostic);
        Map<String, Object> map = GetDataWithStatus(false, null);
        UnitySendMessage(gameObject, method, new JSONObject(map).toString(), error);
    }

    public static void UnitySendSuccessMessage(String gameObject, String methodName, Map<String, Object> dataMap) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        // The return value is ignored because GetDataWithStatus adds "status" to dataMap itself.
        // An empty error string marks the message as a success.
        GetDataWithStatus(true, dataMap);
        UnitySendMessage(gameObject, methodName, new JSONObject(dataMap).toString(), "");
    }
}
