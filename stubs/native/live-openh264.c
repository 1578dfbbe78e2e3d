/*
 * Stand-in for the native library "live-openh264" (liblive-openh264.so) that SqDarenLibLoader loads with
 * System.loadLibrary. The real library belongs to the Aliyun/Qupai video SDK; the app calls none of
 * its functions directly, so this stand-in is empty and only lets System.loadLibrary succeed.
 */
int standin_live_openh264_present = 1;
