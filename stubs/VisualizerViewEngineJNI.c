/*
 * Stand-in for the native VisualizerViewEngineJNI library (the OpenGL renderer and the hardware
 * diagnostics), which is not part of this project. It is not a renderer: it keeps the state the
 * Java side hands it and paints a plain picture of that state through the canvas's own Graphics
 * object. Every figure it shows comes from the calls it received.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>

static const char *sFormats[] = { "zae", "dae", "env" };
#define NUM_FORMATS 3
#define TEXT_SIZE 512

typedef struct {
	double mProgress;
	int mFinished;
} Reporter;

typedef struct {
	int mSamples;
	double mWidth, mHeight;
	int mClip[4];
	double mYaw, mPitch, mPanX, mPanY, mZoom;
	int mDragButton;
	const char *mLastKind;
	float mLastX, mLastY;
	int mLastButton, mLastModifier;
	int mColourOn;
	float mRgb[3];
	int mImageOn;
	jobject mImage;
	int mHUDShown, mHUDExclusive;
	float mHUDProgress;
	char mHUDMessage[TEXT_SIZE], mHUDLabel[TEXT_SIZE];
	int mModelLoaded;
	char mModelName[TEXT_SIZE];
	long mModelSize;
	int mEnvironmentSize;
} Engine;

static void *GetHandle(JNIEnv *env, jobject obj, const char *field)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J");
	return (void *)(intptr_t)(*env)->GetLongField(env, obj, id);
}

static void SetHandle(JNIEnv *env, jobject obj, const char *field, void *handle)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J");
	(*env)->SetLongField(env, obj, id, (jlong)(intptr_t)handle);
}

static Engine *GetEngine(JNIEnv *env, jobject obj)
{
	return (Engine *)GetHandle(env, obj, "mNativeEngineX64");
}

static void SetReporter(JNIEnv *env, jobject obj, const char *field, double progress, int finished)
{
	Reporter *r = (Reporter *)GetHandle(env, obj, field);
	if (r) {
		r->mProgress = progress;
		r->mFinished = finished;
	}
}

static void CopyString(JNIEnv *env, jstring from, char *to)
{
	const char *s = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
	snprintf(to, TEXT_SIZE, "%s", s ? s : "");
	if (s) (*env)->ReleaseStringUTFChars(env, from, s);
}

static void ClampZoom(Engine *e)
{
	if (e->mZoom < 0.05) e->mZoom = 0.05;
	if (e->mZoom > 20.0) e->mZoom = 20.0;
}

static void ResetView(Engine *e)
{
	e->mYaw = e->mPitch = e->mPanX = e->mPanY = 0.0;
	e->mZoom = 1.0;
}

static Engine *RecordMouse(JNIEnv *env, jobject obj, const char *kind, jfloat x, jfloat y, jint button, jint modifier)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return NULL;
	e->mLastKind = kind;
	e->mLastX = x;
	e->mLastY = y;
	e->mLastButton = button;
	e->mLastModifier = modifier;
	return e;
}

/* Calls a void method of the Graphics object. */
static void Draw(JNIEnv *env, jobject g, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, g), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, g, m, args);
	va_end(args);
}

static void SetColour(JNIEnv *env, jobject g, int r, int gr, int b)
{
	jclass cls = (*env)->FindClass(env, "java/awt/Color");
	jobject colour = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(III)V"), r, gr, b);
	Draw(env, g, "setColor", "(Ljava/awt/Color;)V", colour);
	(*env)->DeleteLocalRef(env, colour);
	(*env)->DeleteLocalRef(env, cls);
}

static void DrawText(JNIEnv *env, jobject g, const char *text, int line)
{
	jstring s = (*env)->NewStringUTF(env, text);
	int y = 18 + 15 * line;
	SetColour(env, g, 0, 0, 0);
	Draw(env, g, "drawString", "(Ljava/lang/String;II)V", s, 9, y + 1);
	SetColour(env, g, 255, 255, 255);
	Draw(env, g, "drawString", "(Ljava/lang/String;II)V", s, 8, y);
	(*env)->DeleteLocalRef(env, s);
}

/* ---------------- ViewEngineCanvas ---------------- */

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeAttachReporters(JNIEnv *env, jobject obj)
{
	SetHandle(env, obj, "mNativeModelProgressReporterX64", calloc(1, sizeof(Reporter)));
	SetHandle(env, obj, "mNativeEnvironmentProgressReporterX64", calloc(1, sizeof(Reporter)));
}

JNIEXPORT jdouble JNICALL Java_ViewEngineCanvas_NativeGetModelLoadProgress(JNIEnv *env, jobject obj)
{
	Reporter *r = (Reporter *)GetHandle(env, obj, "mNativeModelProgressReporterX64");
	return r ? r->mProgress : 0.0;
}

JNIEXPORT jboolean JNICALL Java_ViewEngineCanvas_NativeModelLoadIsFinished(JNIEnv *env, jobject obj)
{
	Reporter *r = (Reporter *)GetHandle(env, obj, "mNativeModelProgressReporterX64");
	return r && r->mFinished;
}

JNIEXPORT jdouble JNICALL Java_ViewEngineCanvas_NativeGetEnvironmentLoadProgress(JNIEnv *env, jobject obj)
{
	Reporter *r = (Reporter *)GetHandle(env, obj, "mNativeEnvironmentProgressReporterX64");
	return r ? r->mProgress : 0.0;
}

JNIEXPORT jboolean JNICALL Java_ViewEngineCanvas_NativeEnvironmentLoadIsFinished(JNIEnv *env, jobject obj)
{
	Reporter *r = (Reporter *)GetHandle(env, obj, "mNativeEnvironmentProgressReporterX64");
	return r && r->mFinished;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeResetProgress(JNIEnv *env, jobject obj)
{
	SetReporter(env, obj, "mNativeModelProgressReporterX64", 0.0, 0);
	SetReporter(env, obj, "mNativeEnvironmentProgressReporterX64", 0.0, 0);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeAttachGL(JNIEnv *env, jobject obj, jobject graphics, jint samples)
{
	Engine *e = calloc(1, sizeof(Engine));
	e->mSamples = samples;
	e->mHUDShown = 1;
	ResetView(e);
	SetHandle(env, obj, "mNativeEngineX64", e);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeDetachGL(JNIEnv *env, jobject obj)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	if (e->mImage) (*env)->DeleteGlobalRef(env, e->mImage);
	free(e);
	SetHandle(env, obj, "mNativeEngineX64", NULL);
}

JNIEXPORT jboolean JNICALL Java_ViewEngineCanvas_NativeSetEnvironment___3BI(JNIEnv *env, jobject obj, jbyteArray bytes, jint length)
{
	Engine *e = GetEngine(env, obj);
	if (!e || !bytes || length <= 0) return JNI_FALSE;
	e->mEnvironmentSize = length;
	SetReporter(env, obj, "mNativeEnvironmentProgressReporterX64", 100.0, 1);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ViewEngineCanvas_NativeNumSupportedFormats(JNIEnv *env, jobject obj)
{
	return GetEngine(env, obj) ? NUM_FORMATS : 0;
}

JNIEXPORT jstring JNICALL Java_ViewEngineCanvas_NativeGetSupportedFormat(JNIEnv *env, jobject obj, jint index)
{
	if (!GetEngine(env, obj) || index < 0 || index >= NUM_FORMATS) return NULL;
	return (*env)->NewStringUTF(env, sFormats[index]);
}

JNIEXPORT jboolean JNICALL Java_ViewEngineCanvas_NativeLoadModelFromDisk(JNIEnv *env, jobject obj, jstring path, jbyteArray buf, jint len)
{
	Engine *e = GetEngine(env, obj);
	char file[TEXT_SIZE], line[TEXT_SIZE], environment[TEXT_SIZE] = "", *start;
	struct stat st;
	FILE *f;
	const char *dot, *base;
	int i, supported = 0, n;
	if (!e || !path) return JNI_FALSE;
	CopyString(env, path, file);
	dot = strrchr(file, '.');
	for (i = 0; dot && i < NUM_FORMATS; i++)
		if (strcasecmp(dot + 1, sFormats[i]) == 0) supported = 1;
	if (!supported || stat(file, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size <= 0) return JNI_FALSE;
	if (!(f = fopen(file, "rb"))) return JNI_FALSE;
	base = strrchr(file, '/');
	base = base ? base + 1 : file;
	/* The model's environment is the first line of its text that ends in ".env". */
	while (fgets(line, TEXT_SIZE, f)) {
		start = line + strspn(line, " \t\r\n");
		for (n = (int)strlen(start); n > 0 && strchr(" \t\r\n", start[n - 1]); n--)
			start[n - 1] = '\0';
		if (n >= 4 && strcasecmp(start + n - 4, ".env") == 0) {
			snprintf(environment, TEXT_SIZE, "%s", start);
			break;
		}
	}
	fclose(f);
	snprintf(e->mModelName, TEXT_SIZE, "%s", base);
	e->mModelSize = (long)st.st_size;
	e->mModelLoaded = 1;
	if (buf && len > 0) {
		const char *name = environment[0] ? environment : base;
		n = (int)strlen(name);
		if (len > (*env)->GetArrayLength(env, buf)) len = (*env)->GetArrayLength(env, buf);
		if (n > len - 1) n = len - 1;
		(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)name);
		(*env)->SetByteArrayRegion(env, buf, n, 1, (const jbyte *)"");
	}
	SetReporter(env, obj, "mNativeModelProgressReporterX64", 100.0, 1);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeMouseButtonDown(JNIEnv *env, jobject obj, jfloat x, jfloat y, jint button, jint modifier)
{
	Engine *e = RecordMouse(env, obj, "down", x, y, button, modifier);
	if (e) e->mDragButton = button;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeMouseButtonUp(JNIEnv *env, jobject obj, jfloat x, jfloat y, jint button, jint modifier)
{
	Engine *e = RecordMouse(env, obj, "up", x, y, button, modifier);
	if (e) e->mDragButton = 0;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeMouseDoubleClick(JNIEnv *env, jobject obj, jfloat x, jfloat y, jint button, jint modifier)
{
	RecordMouse(env, obj, "double-click", x, y, button, modifier);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeMouseDelta(JNIEnv *env, jobject obj, jfloat dx, jfloat dy, jfloat x, jfloat y)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	if (e->mDragButton == 1) {
		e->mYaw = fmod(e->mYaw + dx * 360.0, 360.0);
		e->mPitch = fmod(e->mPitch + dy * 360.0, 360.0);
	} else if (e->mDragButton == 2) {
		e->mPanX += dx;
		e->mPanY += dy;
	} else if (e->mDragButton == 4) {
		e->mZoom *= exp(-dy * 2.0);
		ClampZoom(e);
	}
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeMouseWheelDelta(JNIEnv *env, jobject obj, jfloat amount)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mZoom *= exp(-amount * 0.1);
	ClampZoom(e);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSceneZoom(JNIEnv *env, jobject obj, jfloat delta)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mZoom *= exp(delta / 2500.0);
	ClampZoom(e);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeResetView(JNIEnv *env, jobject obj)
{
	Engine *e = GetEngine(env, obj);
	if (e) ResetView(e);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeResizedGL(JNIEnv *env, jobject obj, jdouble w, jdouble h)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mWidth = w;
	e->mHeight = h;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSetClipGL(JNIEnv *env, jobject obj, jint x, jint y, jint w, jint h)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mClip[0] = x;
	e->mClip[1] = y;
	e->mClip[2] = w;
	e->mClip[3] = h;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSetColouredBackdrop(JNIEnv *env, jobject obj, jboolean on, jfloat r, jfloat g, jfloat b)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mColourOn = on;
	e->mRgb[0] = r;
	e->mRgb[1] = g;
	e->mRgb[2] = b;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSetImageBackdrop(JNIEnv *env, jobject obj, jboolean on, jobject data)
{
	Engine *e = GetEngine(env, obj);
	jobject image = NULL;
	if (!e) return;
	if (data) {
		jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "GetImage", "()Ljava/awt/Image;");
		image = (*env)->CallObjectMethod(env, data, get);
	}
	if (e->mImage) (*env)->DeleteGlobalRef(env, e->mImage);
	e->mImage = image ? (*env)->NewGlobalRef(env, image) : NULL;
	e->mImageOn = on;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeHUDSetExclusive(JNIEnv *env, jobject obj, jboolean on, jstring message)
{
	Engine *e = GetEngine(env, obj);
	if (!e) return;
	e->mHUDExclusive = on;
	CopyString(env, message, e->mHUDMessage);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeHUDSetProgress(JNIEnv *env, jobject obj, jfloat percent)
{
	Engine *e = GetEngine(env, obj);
	if (e) e->mHUDProgress = percent;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSetHUDFilenameLabel(JNIEnv *env, jobject obj, jstring text)
{
	Engine *e = GetEngine(env, obj);
	if (e) CopyString(env, text, e->mHUDLabel);
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativeSetShowHUD(JNIEnv *env, jobject obj, jboolean on)
{
	Engine *e = GetEngine(env, obj);
	if (e) e->mHUDShown = on;
}

JNIEXPORT void JNICALL Java_ViewEngineCanvas_NativePaintGL(JNIEnv *env, jobject obj, jobject g)
{
	Engine *e = GetEngine(env, obj);
	int w, h, line = 0;
	char text[TEXT_SIZE];
	if (!e || !g) return;
	w = (int)e->mWidth;
	h = (int)e->mHeight;

	if (e->mColourOn) {
		SetColour(env, g, (int)(e->mRgb[0] * 255.0f + 0.5f), (int)(e->mRgb[1] * 255.0f + 0.5f), (int)(e->mRgb[2] * 255.0f + 0.5f));
		Draw(env, g, "fillRect", "(IIII)V", 0, 0, w, h);
	} else if (e->mImageOn && e->mImage) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, g), "drawImage",
				"(Ljava/awt/Image;IIIILjava/awt/image/ImageObserver;)Z");
		(*env)->CallBooleanMethod(env, g, m, e->mImage, 0, 0, w, h, NULL);
	} else {
		SetColour(env, g, 0, 0, 0);
		Draw(env, g, "fillRect", "(IIII)V", 0, 0, w, h);
	}

	if (e->mModelLoaded) {
		/* The model: its size follows the zoom, rotation narrows it, panning moves it. */
		double size = (w < h ? w : h) / 2.0 * e->mZoom;
		int rw = (int)(size * fmax(fabs(cos(e->mYaw * M_PI / 180.0)), 0.05));
		int rh = (int)(size * fmax(fabs(cos(e->mPitch * M_PI / 180.0)), 0.05));
		int x = (int)(w / 2.0 + e->mPanX * w) - rw / 2;
		int y = (int)(h / 2.0 + e->mPanY * h) - rh / 2;
		SetColour(env, g, 220, 160, 60);
		Draw(env, g, "fillRect", "(IIII)V", x, y, rw, rh);
		SetColour(env, g, 255, 255, 255);
		Draw(env, g, "drawRect", "(IIII)V", x, y, rw, rh);
	}

	if (!e->mHUDShown) return;
	if (e->mHUDLabel[0]) DrawText(env, g, e->mHUDLabel, line++);
	if (e->mHUDExclusive) DrawText(env, g, e->mHUDMessage, line++);
	snprintf(text, TEXT_SIZE, "Progress %.0f%%", e->mHUDProgress);
	DrawText(env, g, text, line++);
	snprintf(text, TEXT_SIZE, "Zoom %.2f  Yaw %.0f  Pitch %.0f  Pan %.2f, %.2f  Samples %d",
			e->mZoom, e->mYaw, e->mPitch, e->mPanX, e->mPanY, e->mSamples);
	DrawText(env, g, text, line++);
	if (e->mLastKind) {
		snprintf(text, TEXT_SIZE, "Mouse %s at %.2f, %.2f  button %d  modifier %d",
				e->mLastKind, e->mLastX, e->mLastY, e->mLastButton, e->mLastModifier);
		DrawText(env, g, text, line++);
	}
	if (e->mModelLoaded) {
		snprintf(text, TEXT_SIZE, "Model %s, %ld bytes", e->mModelName, e->mModelSize);
		DrawText(env, g, text, line++);
	}
	snprintf(text, TEXT_SIZE, "Environment %d bytes", e->mEnvironmentSize);
	DrawText(env, g, text, line++);
}

/* ---------------- DiagnosticTestJNI ---------------- */

#define PASS 0
#define BELOW_SPEC 2
#define FAIL 4

static double OGLVersion(void)
{
	const char *v = getenv("VIEWENGINE_STUB_GL_VERSION");
	return atof(v ? v : "2.1");
}

static int MemoryMB(void)
{
	struct sysinfo info;
	if (sysinfo(&info) != 0) return 0;
	return (int)((unsigned long long)info.totalram * info.mem_unit / (1024 * 1024));
}

static jstring UnameField(JNIEnv *env, int release)
{
	struct utsname u;
	if (uname(&u) != 0) return (*env)->NewStringUTF(env, "unknown");
	return (*env)->NewStringUTF(env, release ? u.release : u.sysname);
}

JNIEXPORT void JNICALL Java_DiagnosticTestJNI_NativeAttachDiagnostics(JNIEnv *env, jobject obj)
{
	SetHandle(env, obj, "mNativeDiagnosticsX64", calloc(1, sizeof(int)));
}

JNIEXPORT void JNICALL Java_DiagnosticTestJNI_NativeDetachDiagnostics(JNIEnv *env, jobject obj)
{
	free(GetHandle(env, obj, "mNativeDiagnosticsX64"));
	SetHandle(env, obj, "mNativeDiagnosticsX64", NULL);
}

JNIEXPORT jstring JNICALL Java_DiagnosticTestJNI_GetOSName(JNIEnv *env, jobject obj)
{
	return UnameField(env, 0);
}

JNIEXPORT jstring JNICALL Java_DiagnosticTestJNI_GetOSVersion(JNIEnv *env, jobject obj)
{
	return UnameField(env, 1);
}

JNIEXPORT jstring JNICALL Java_DiagnosticTestJNI_GetVendorName(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "Stand-in engine (stubs/, no OpenGL)");
}

JNIEXPORT jstring JNICALL Java_DiagnosticTestJNI_GetRenderer(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "Stand-in renderer (Java Graphics)");
}

JNIEXPORT jstring JNICALL Java_DiagnosticTestJNI_GetOGLVersion(JNIEnv *env, jobject obj)
{
	const char *v = getenv("VIEWENGINE_STUB_GL_VERSION");
	return (*env)->NewStringUTF(env, v ? v : "2.1");
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_GetMemory(JNIEnv *env, jobject obj)
{
	return MemoryMB();
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_GetVideoMemory(JNIEnv *env, jobject obj)
{
	return 512;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeOSTest__(JNIEnv *env, jobject obj)
{
	return PASS;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeDriverTest__(JNIEnv *env, jobject obj)
{
	return PASS;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeOGLVersionTest__(JNIEnv *env, jobject obj)
{
	return OGLVersion() < 2.0 ? FAIL : PASS;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeMemoryTest__(JNIEnv *env, jobject obj)
{
	return MemoryMB() >= 512 ? PASS : BELOW_SPEC;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeVideoMemoryTest__(JNIEnv *env, jobject obj)
{
	return PASS;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeSupportTest(JNIEnv *env, jobject obj)
{
	return OGLVersion() < 2.0 ? FAIL : PASS;
}

JNIEXPORT jint JNICALL Java_DiagnosticTestJNI_NativeFeatureTest(JNIEnv *env, jobject obj)
{
	return PASS;
}
