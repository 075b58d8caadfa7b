/*
 * The native library "lua" behind dordavex.util.LuaNativeWrapper: Lua states for ghost scripts,
 * and the script functions SetSaveTarget, SetSaveData, GetSaveData and AddErrorLog, which call
 * back the dordavex.util.LuaEnv object handed to DoString and CallFunction.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define INDEX_RESULT 0
#define INDEX_ERROR 1

/* One state and the Java side of the call that is running on it. */
typedef struct {
	lua_State *L;
	JNIEnv *env;
	jobject lua_env;
} Slot;

/* Handles are indices into slots plus one, so 0 is never a handle. */
static Slot **slots = NULL;
static int slot_count = 0;

static Slot *FindSlot(jlong handle) {
	if (handle < 1 || handle > slot_count) return NULL;
	return slots[handle - 1];
}

static Slot *CurrentSlot(lua_State *L) {
	return *(Slot **)lua_getextraspace(L);
}

/* Lua strings are plain UTF-8, which NewStringUTF does not take whole. */
static jstring ToJavaString(JNIEnv *env, const char *str, size_t len) {
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)str);
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
	jstring ret = (jstring)(*env)->NewObject(env, string_class, init, bytes,
			(*env)->NewStringUTF(env, "UTF-8"));
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, string_class);
	return ret;
}

static jobjectArray NewResult(JNIEnv *env) {
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	return (*env)->NewObjectArray(env, 2, string_class, NULL);
}

/* Calls a void method of the LuaEnv; a Java exception becomes a Lua error. */
static void CallEnv(lua_State *L, const char *name, const char *sig, ...) {
	Slot *slot = CurrentSlot(L);
	JNIEnv *env = slot->env;
	jclass cls = (*env)->GetObjectClass(env, slot->lua_env);
	jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (method != NULL) {
		va_list args;
		va_start(args, sig);
		(*env)->CallVoidMethodV(env, slot->lua_env, method, args);
		va_end(args);
	}
	jthrowable thrown = (*env)->ExceptionOccurred(env);
	if (thrown == NULL) return;
	(*env)->ExceptionClear(env);
	jclass throwable = (*env)->FindClass(env, "java/lang/Throwable");
	jmethodID to_string = (*env)->GetMethodID(env, throwable, "toString", "()Ljava/lang/String;");
	jstring message = (jstring)(*env)->CallObjectMethod(env, thrown, to_string);
	const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
	lua_pushfstring(L, "%s: %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, message, chars);
	lua_error(L);
}

/* Pushes the Lua value at index onto the LuaEnv's stack; other types go as null. */
static void PushToEnv(lua_State *L, int index) {
	Slot *slot = CurrentSlot(L);
	switch (lua_type(L, index)) {
	case LUA_TSTRING: {
		size_t len;
		const char *str = lua_tolstring(L, index, &len);
		jstring value = ToJavaString(slot->env, str, len);
		CallEnv(L, "PushVariableString", "(Ljava/lang/String;)V", value);
		(*slot->env)->DeleteLocalRef(slot->env, value);
		break;
	}
	case LUA_TNUMBER:
		if (lua_isinteger(L, index)) {
			CallEnv(L, "PushVariableInteger", "(I)V", (jint)lua_tointeger(L, index));
		} else {
			CallEnv(L, "PushVariableNumber", "(F)V", (jdouble)(jfloat)lua_tonumber(L, index));
		}
		break;
	case LUA_TBOOLEAN:
		CallEnv(L, "PushVariableBoolean", "(Z)V", (jint)(lua_toboolean(L, index) ? JNI_TRUE : JNI_FALSE));
		break;
	case LUA_TTABLE:
		index = lua_absindex(L, index);
		CallEnv(L, "PushNewTable", "()V");
		lua_pushnil(L);
		while (lua_next(L, index)) {
			int key_type = lua_type(L, -2);
			if (key_type == LUA_TSTRING || key_type == LUA_TNUMBER || key_type == LUA_TBOOLEAN) {
				PushToEnv(L, -2);
				PushToEnv(L, -1);
				CallEnv(L, "PushTableSet", "()V");
			}
			lua_pop(L, 1);
		}
		break;
	default:
		CallEnv(L, "PushVariableNull", "()V");
		break;
	}
}

static void CheckKey(lua_State *L) {
	int type = lua_type(L, 1);
	if (type != LUA_TSTRING && type != LUA_TNUMBER && type != LUA_TBOOLEAN) {
		luaL_argerror(L, 1, "a string, number or boolean key");
	}
}

/* SetSaveTarget(target): 0 the ghost's own save data, 1 the system data. */
static int L_SetSaveTarget(lua_State *L) {
	CallEnv(L, "SetSaveTarget", "(I)V", (jint)luaL_checkinteger(L, 1));
	return 0;
}

/* SetSaveData(key, value): stores the value under key; nil removes the key. */
static int L_SetSaveData(lua_State *L) {
	CheckKey(L);
	lua_settop(L, 2);
	PushToEnv(L, 1);
	PushToEnv(L, 2);
	CallEnv(L, "PushTableSet", "()V");
	return 0;
}

/* GetSaveData(key): the value stored under key, or nil. */
static int L_GetSaveData(lua_State *L) {
	CheckKey(L);
	lua_settop(L, 1);
	PushToEnv(L, 1);
	CallEnv(L, "GetVariable", "()V");
	return 1;
}

/* AddErrorLog(message): adds the message to the app's Lua error log. */
static int L_AddErrorLog(lua_State *L) {
	size_t len;
	const char *str = luaL_checklstring(L, 1, &len);
	Slot *slot = CurrentSlot(L);
	jstring message = ToJavaString(slot->env, str, len);
	CallEnv(L, "AddErrorLog", "(Ljava/lang/String;)V", message);
	(*slot->env)->DeleteLocalRef(slot->env, message);
	return 0;
}

JNIEXPORT jint JNICALL Java_dordavex_util_LuaNativeWrapper_CreateState(JNIEnv *env, jclass cls) {
	Slot *slot = calloc(1, sizeof(Slot));
	slot->L = luaL_newstate();
	luaL_openlibs(slot->L);
	*(Slot **)lua_getextraspace(slot->L) = slot;
	lua_register(slot->L, "SetSaveTarget", L_SetSaveTarget);
	lua_register(slot->L, "SetSaveData", L_SetSaveData);
	lua_register(slot->L, "GetSaveData", L_GetSaveData);
	lua_register(slot->L, "AddErrorLog", L_AddErrorLog);

	for (int index = 0; index < slot_count; index++) {
		if (slots[index] == NULL) {
			slots[index] = slot;
			return index + 1;
		}
	}
	slots = realloc(slots, sizeof(Slot *) * (slot_count + 1));
	slots[slot_count++] = slot;
	return slot_count;
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_ReleaseState(JNIEnv *env, jclass cls,
		jlong handle) {
	Slot *slot = FindSlot(handle);
	if (slot == NULL) return;
	lua_close(slot->L);
	free(slot);
	slots[handle - 1] = NULL;
}

/* Takes the value on top, the first result or else the error, into {result, error}. */
static jobjectArray TakeResult(JNIEnv *env, lua_State *L, int status) {
	jobjectArray ret = NewResult(env);
	if (status != LUA_OK || !lua_isnil(L, -1)) {
		size_t len;
		const char *str = luaL_tolstring(L, -1, &len);
		(*env)->SetObjectArrayElement(env, ret, status == LUA_OK ? INDEX_RESULT : INDEX_ERROR,
				ToJavaString(env, str, len));
		lua_pop(L, 1);
	}
	lua_pop(L, 1);
	return ret;
}

/* Runs the function (or chunk) under its nargs arguments, with lua_env for the callbacks. */
static jobjectArray Run(JNIEnv *env, Slot *slot, jobject lua_env, int nargs) {
	slot->env = env;
	slot->lua_env = lua_env;
	return TakeResult(env, slot->L, lua_pcall(slot->L, nargs, 1, 0));
}

JNIEXPORT jobjectArray JNICALL Java_dordavex_util_LuaNativeWrapper_DoString(JNIEnv *env, jclass cls,
		jlong handle, jobject lua_env, jstring script) {
	Slot *slot = FindSlot(handle);
	const char *chars = (*env)->GetStringUTFChars(env, script, NULL);
	int status = luaL_loadstring(slot->L, chars);
	(*env)->ReleaseStringUTFChars(env, script, chars);
	if (status != LUA_OK) return TakeResult(env, slot->L, status);
	return Run(env, slot, lua_env, 0);
}

/* A global that is not a function gives the error "", which LuaScript does not log. */
JNIEXPORT jobjectArray JNICALL Java_dordavex_util_LuaNativeWrapper_CallFunction(JNIEnv *env,
		jclass cls, jlong handle, jobject lua_env, jstring funcname, jobjectArray args) {
	Slot *slot = FindSlot(handle);
	lua_State *L = slot->L;
	const char *name = (*env)->GetStringUTFChars(env, funcname, NULL);
	int type = lua_getglobal(L, name);
	(*env)->ReleaseStringUTFChars(env, funcname, name);
	if (type != LUA_TFUNCTION) {
		lua_pop(L, 1);
		jobjectArray ret = NewResult(env);
		(*env)->SetObjectArrayElement(env, ret, INDEX_ERROR, (*env)->NewStringUTF(env, ""));
		return ret;
	}
	int nargs = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
	luaL_checkstack(L, nargs, NULL);
	for (int index = 0; index < nargs; index++) {
		jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, index);
		if (arg == NULL) {
			lua_pushnil(L);
			continue;
		}
		const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
		lua_pushstring(L, chars);
		(*env)->ReleaseStringUTFChars(env, arg, chars);
		(*env)->DeleteLocalRef(env, arg);
	}
	return Run(env, slot, lua_env, nargs);
}

static lua_State *StateOf(jlong handle) {
	return FindSlot(handle)->L;
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushVariableString(JNIEnv *env,
		jclass cls, jlong handle, jstring value) {
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	lua_pushstring(StateOf(handle), chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushVariableInteger(JNIEnv *env,
		jclass cls, jlong handle, jint value) {
	lua_pushinteger(StateOf(handle), value);
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushVariableNumber(JNIEnv *env,
		jclass cls, jlong handle, jfloat value) {
	lua_pushnumber(StateOf(handle), value);
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushVariableBoolean(JNIEnv *env,
		jclass cls, jlong handle, jboolean value) {
	lua_pushboolean(StateOf(handle), value);
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushNil(JNIEnv *env, jclass cls,
		jlong handle) {
	lua_pushnil(StateOf(handle));
}

JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushNewTable(JNIEnv *env, jclass cls,
		jlong handle) {
	lua_State *L = StateOf(handle);
	lua_checkstack(L, 3);
	lua_newtable(L);
}

/* Sets the key and value on top into the table under them. */
JNIEXPORT void JNICALL Java_dordavex_util_LuaNativeWrapper_PushTableSet(JNIEnv *env, jclass cls,
		jlong handle) {
	lua_settable(StateOf(handle), -3);
}
