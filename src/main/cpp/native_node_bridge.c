/* JNI side of com.ah.logvar.NativeNodeBridge: starts Node.js in this process through node::Start. */
#include <dlfcn.h>
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef int (*node_start_fn)(int argc, char **argv);

static char last_error[1024] = "";

static jint fail(const char *what, const char *reason) {
    snprintf(last_error, sizeof(last_error), "%s: %s", what, reason ? reason : "unknown error");
    return -1;
}

static jint start(const char *binary, const char *cxx, const char *project, const char *script, jint port,
                  const char *token) {
    last_error[0] = '\0';
    if (cxx != NULL && dlopen(cxx, RTLD_NOW | RTLD_GLOBAL) == NULL) return fail(cxx, dlerror());
    void *node = dlopen(binary, RTLD_NOW | RTLD_GLOBAL);
    if (node == NULL) return fail(binary, dlerror());
    node_start_fn node_start = (node_start_fn) dlsym(node, "_ZN4node5StartEiPPc");
    if (node_start == NULL) return fail("node::Start", dlerror());
    if (chdir(project) != 0) return fail(project, strerror(errno));

    char port_text[16];
    snprintf(port_text, sizeof(port_text), "%d", (int) port);
    if (setenv("PORT", port_text, 1) != 0 || setenv("TOKEN", token, 1) != 0) return fail("setenv", strerror(errno));

    /* Node (libuv) expects the argument strings to lie one after another in memory. */
    size_t binary_len = strlen(binary) + 1, script_len = strlen(script) + 1;
    char *args = malloc(binary_len + script_len);
    if (args == NULL) return fail("malloc", strerror(errno));
    memcpy(args, binary, binary_len);
    memcpy(args + binary_len, script, script_len);
    char *argv[] = {args, args + binary_len, NULL};
    return node_start(2, argv);
}

JNIEXPORT jint JNICALL Java_com_ah_logvar_NativeNodeBridge_startNode(JNIEnv *env, jobject self, jstring binary,
                                                                     jstring shared_cxx_lib, jstring project_dir,
                                                                     jstring server_script, jint port, jstring token) {
    const char *b = (*env)->GetStringUTFChars(env, binary, NULL);
    const char *c = shared_cxx_lib ? (*env)->GetStringUTFChars(env, shared_cxx_lib, NULL) : NULL;
    const char *p = (*env)->GetStringUTFChars(env, project_dir, NULL);
    const char *s = (*env)->GetStringUTFChars(env, server_script, NULL);
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    jint code = start(b, c, p, s, port, t);
    (*env)->ReleaseStringUTFChars(env, binary, b);
    if (c) (*env)->ReleaseStringUTFChars(env, shared_cxx_lib, c);
    (*env)->ReleaseStringUTFChars(env, project_dir, p);
    (*env)->ReleaseStringUTFChars(env, server_script, s);
    (*env)->ReleaseStringUTFChars(env, token, t);
    return code;
}

JNIEXPORT jstring JNICALL Java_com_ah_logvar_NativeNodeBridge_lastError(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}
