/*
 * Stand-in for the realtime VM's native binding of javax.realtime. It is not the VM: it only
 * binds the natives of J9RealtimeClock, J9Semaphore and J9ServerThread when each class is
 * prepared. Real memory regions, assignment checks, no-heap enforcement and OS realtime
 * priorities are not provided. Loaded with -agentpath.
 */
#include <string.h>
#include <time.h>
#include <jvmti.h>

/* PriorityScheduler's realtime range is 11 to 38 */
#define DISPATCH_PRIORITY 37
#define NHRT_DISPATCH_PRIORITY 38

static jlong JNICALL getCyclesPerSecond(JNIEnv *env, jobject clock) {
	struct timespec res;
	clock_getres(CLOCK_MONOTONIC, &res);
	return 1000000000LL / (res.tv_sec * 1000000000LL + res.tv_nsec);
}

static jfieldID countField(JNIEnv *env, jobject semaphore) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, semaphore), "count", "I");
}

static jint JNICALL postOnSemaphore(JNIEnv *env, jobject semaphore) {
	jfieldID count = countField(env, semaphore);
	jmethodID notify = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "notify", "()V");
	(*env)->MonitorEnter(env, semaphore);
	(*env)->SetIntField(env, semaphore, count, (*env)->GetIntField(env, semaphore, count) + 1);
	(*env)->CallVoidMethod(env, semaphore, notify);
	(*env)->MonitorExit(env, semaphore);
	return 0;
}

static jint JNICALL waitOnSemaphore(JNIEnv *env, jobject semaphore) {
	jfieldID count = countField(env, semaphore);
	jmethodID wait = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "wait", "()V");
	(*env)->MonitorEnter(env, semaphore);
	while ((*env)->GetIntField(env, semaphore, count) == 0) {
		(*env)->CallVoidMethod(env, semaphore, wait);
		if ((*env)->ExceptionCheck(env)) {
			/* interrupted: InterruptedException stays pending for the caller */
			(*env)->MonitorExit(env, semaphore);
			return -1;
		}
	}
	(*env)->SetIntField(env, semaphore, count, (*env)->GetIntField(env, semaphore, count) - 1);
	(*env)->MonitorExit(env, semaphore);
	return 0;
}

static jint JNICALL getAsyncEventDispatchPriority(JNIEnv *env, jclass serverThread, jboolean nhrt) {
	return nhrt ? NHRT_DISPATCH_PRIORITY : DISPATCH_PRIORITY;
}

static JNINativeMethod clockNatives[] = {
	{"getCyclesPerSecond", "()J", (void *) getCyclesPerSecond}};
static JNINativeMethod semaphoreNatives[] = {
	{"postOnSemaphore", "()I", (void *) postOnSemaphore},
	{"waitOnSemaphore", "()I", (void *) waitOnSemaphore}};
static JNINativeMethod serverThreadNatives[] = {
	{"getAsyncEventDispatchPriority", "(Z)I", (void *) getAsyncEventDispatchPriority}};

static void JNICALL classPrepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass) {
	char *signature;
	if ((*jvmti)->GetClassSignature(jvmti, klass, &signature, NULL) != JVMTI_ERROR_NONE) {
		return;
	}
	if (strcmp(signature, "Ljavax/realtime/J9RealtimeClock;") == 0) {
		(*env)->RegisterNatives(env, klass, clockNatives, 1);
	} else if (strcmp(signature, "Ljavax/realtime/J9Semaphore;") == 0) {
		(*env)->RegisterNatives(env, klass, semaphoreNatives, 2);
	} else if (strcmp(signature, "Ljavax/realtime/J9ServerThread;") == 0) {
		(*env)->RegisterNatives(env, klass, serverThreadNatives, 1);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	jvmtiEnv *jvmti;
	jvmtiEventCallbacks callbacks;
	if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		return JNI_ERR;
	}
	memset(&callbacks, 0, sizeof(callbacks));
	callbacks.ClassPrepare = classPrepare;
	(*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
	return JNI_OK;
}
