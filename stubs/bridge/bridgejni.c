/*
 * Stand-in for the native library "bridgejni" that com.peldavik.bridge loads (the original
 * library is outside code and not available here). It does the real work of each native method
 * with plain Linux calls: pread/pwrite/fsync/fallocate on files, statvfs, CRC32C (iSCSI) in
 * software, thread pinning via sched_setaffinity, scheduling and thread names, CPU topology from
 * sysfs. Parts that need hardware this machine lacks answer as the hardware were absent: no
 * persistent memory (hasPmemSupport false), no native metrics, no RDMA (verbs) devices; the buffer
 * pool of the RDMA hardware is only recorded (the Java BufferPool does the allocating).
 * Files are opened without O_DIRECT: callers hand in buffers of any alignment.
 * Built by the build (pom.xml, exec-maven-plugin "bridge-native") into target/native.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>
#include <unistd.h>
#include <sys/mman.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/syscall.h>
#include <sys/uio.h>
#include <sys/utsname.h>
#include <arpa/inet.h>

#define FN(cls, name) JNICALL Java_com_peldavik_bridge_##cls##_##name

/* A libc result as the value or -errno. */
static jlong ERR(long r) {
  return r < 0 ? -(jlong) errno : (jlong) r;
}

/* ---- helpers ---- */

static char *read_small_file(const char *path, char *buf, size_t size) {
  FILE *f = fopen(path, "r");
  if (f == NULL) return NULL;
  size_t n = fread(buf, 1, size - 1, f);
  fclose(f);
  buf[n] = 0;
  while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == ' ')) buf[--n] = 0;
  return buf;
}

static char *address(JNIEnv *env, jobject buffer) {
  return (char *) (*env)->GetDirectBufferAddress(env, buffer);
}

/* ---- CRC32C (iSCSI, Castagnoli), reflected polynomial 0x82F63B78 ---- */

static uint32_t crc_table[256];
static pthread_once_t crc_once = PTHREAD_ONCE_INIT;

static void crc_init(void) {
  for (uint32_t i = 0; i < 256; i++) {
    uint32_t c = i;
    for (int k = 0; k < 8; k++) c = (c & 1) ? (c >> 1) ^ 0x82F63B78u : c >> 1;
    crc_table[i] = c;
  }
}

/* Continues crc (a finished CRC32C value, 0 for none) over len bytes; data NULL means zeros. */
static uint32_t crc_update(uint32_t crc, const unsigned char *data, jlong len) {
  pthread_once(&crc_once, crc_init);
  crc = ~crc;
  for (jlong i = 0; i < len; i++) {
    crc = crc_table[(crc ^ (data ? data[i] : 0)) & 0xff] ^ (crc >> 8);
  }
  return ~crc;
}

/* Positions come as [start, end[ of the buffer or array. */
static jint crc_buffer(JNIEnv *env, jint crc, jobject buffer, jlong start, jlong end, jlong pad) {
  crc = crc_update(crc, (unsigned char *) address(env, buffer) + start, end - start);
  return crc_update(crc, NULL, pad);
}

static jint crc_array(JNIEnv *env, jint crc, jbyteArray array, jlong start, jlong end, jlong pad) {
  unsigned char *a = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
  crc = crc_update(crc, a + start, end - start);
  (*env)->ReleasePrimitiveArrayCritical(env, array, a, JNI_ABORT);
  return crc_update(crc, NULL, pad);
}

jint FN(NativeCrc, computeCrc32iScsi)(JNIEnv *env, jclass c, jobject b, jlong pos, jlong end) {
  return crc_buffer(env, 0, b, pos, end, 0);
}

jint FN(NativeCrc, updateCrc32iScsi)(JNIEnv *env, jclass c, jint crc, jobject b, jlong pos,
                                     jlong end) {
  return crc_buffer(env, crc, b, pos, end, 0);
}

jint FN(NativeCrc, computeCrc32iScsiForByteArray)(JNIEnv *env, jclass c, jbyteArray a, jlong pos,
                                                  jlong end) {
  return crc_array(env, 0, a, pos, end, 0);
}

jint FN(NativeCrc, updateCrc32iScsiForByteArray)(JNIEnv *env, jclass c, jint crc, jbyteArray a,
                                                 jlong pos, jlong end) {
  return crc_array(env, crc, a, pos, end, 0);
}

jint FN(NativeCrc, computeCrc32iScsiWithPadding)(JNIEnv *env, jclass c, jobject b, jlong pad,
                                                 jlong pos, jlong end) {
  return crc_buffer(env, 0, b, pos, end, pad);
}

jint FN(NativeCrc, computeCrc32iScsiWithPaddingForByteArray)(JNIEnv *env, jclass c, jbyteArray a,
                                                             jlong pad, jlong pos, jlong end) {
  return crc_array(env, 0, a, pos, end, pad);
}

/* ---- DirectIoFile: results are the value or -errno ---- */

jint FN(DirectIoFile, nativeOpen)(JNIEnv *env, jclass c, jstring path, jint flags, jint mode) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  int fd = open(p, flags | O_CLOEXEC, mode);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return (jint) ERR(fd);
}

jint FN(DirectIoFile, nativeClose)(JNIEnv *env, jclass c, jint fd) {
  return (jint) ERR(close(fd));
}

jlong FN(DirectIoFile, nativeGetAllocatedSize)(JNIEnv *env, jclass c, jint fd) {
  struct stat st;
  if (fstat(fd, &st) < 0) return -errno;
  return (jlong) st.st_blocks * 512;
}

/* [0] logical size (or -errno), [1] allocated size. */
jlongArray FN(DirectIoFile, nativeGetSizes)(JNIEnv *env, jclass c, jint fd) {
  struct stat st;
  jlong sizes[2] = {0, 0};
  if (fstat(fd, &st) < 0) {
    sizes[0] = -errno;
  } else {
    sizes[0] = st.st_size;
    sizes[1] = (jlong) st.st_blocks * 512;
  }
  jlongArray result = (*env)->NewLongArray(env, 2);
  (*env)->SetLongArrayRegion(env, result, 0, 2, sizes);
  return result;
}

jlong FN(DirectIoFile, nativeStatSize)(JNIEnv *env, jclass c, jint fd) {
  struct stat st;
  if (fstat(fd, &st) < 0) return -errno;
  return st.st_size;
}

jint FN(DirectIoFile, getFileDescriptor)(JNIEnv *env, jclass c, jobject fileDescriptor) {
  jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
  jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");
  return (*env)->GetIntField(env, fileDescriptor, field);
}

jlong FN(DirectIoFile, pread)(JNIEnv *env, jclass c, jint fd, jobject b, jlong pos, jlong end,
                              jlong offset) {
  ssize_t r;
  do {
    r = pread(fd, address(env, b) + pos, end - pos, offset);
  } while (r < 0 && errno == EINTR);
  return ERR(r);
}

static jlong write_all(int fd, struct iovec *iov, int count, jlong offset) {
  jlong total = 0;
  while (count > 0) {
    ssize_t r = pwritev(fd, iov, count, offset + total);
    if (r < 0) {
      if (errno == EINTR) continue;
      return -errno;
    }
    if (r == 0) break;
    total += r;
    while (count > 0 && (size_t) r >= iov->iov_len) {
      r -= iov->iov_len;
      iov++;
      count--;
    }
    if (count > 0) {
      iov->iov_base = (char *) iov->iov_base + r;
      iov->iov_len -= r;
    }
  }
  return total;
}

jlong FN(DirectIoFile, pwrite)(JNIEnv *env, jclass c, jint fd, jobject b, jlong pos, jlong end,
                               jlong offset) {
  struct iovec iov = {address(env, b) + pos, (size_t) (end - pos)};
  return write_all(fd, &iov, 1, offset);
}

jlong FN(DirectIoFile, preadv)(JNIEnv *env, jclass c, jint fd, jobject b1, jlong pos1, jlong end1,
                               jobject b2, jlong pos2, jlong end2, jlong offset) {
  struct iovec iov[2] = {{address(env, b1) + pos1, (size_t) (end1 - pos1)},
                         {address(env, b2) + pos2, (size_t) (end2 - pos2)}};
  ssize_t r;
  do {
    r = preadv(fd, iov, 2, offset);
  } while (r < 0 && errno == EINTR);
  return ERR(r);
}

jlong FN(DirectIoFile, pwritev)(JNIEnv *env, jclass c, jint fd, jlong offset, jobjectArray buffers,
                                jintArray positions, jintArray limits) {
  jsize n = (*env)->GetArrayLength(env, buffers);
  struct iovec *iov = calloc(n > 0 ? n : 1, sizeof(struct iovec));
  jint *pos = (*env)->GetIntArrayElements(env, positions, NULL);
  jint *lim = (*env)->GetIntArrayElements(env, limits, NULL);
  for (jsize i = 0; i < n; i++) {
    jobject b = (*env)->GetObjectArrayElement(env, buffers, i);
    iov[i].iov_base = address(env, b) + pos[i];
    iov[i].iov_len = lim[i] - pos[i];
    (*env)->DeleteLocalRef(env, b);
  }
  (*env)->ReleaseIntArrayElements(env, positions, pos, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, limits, lim, JNI_ABORT);
  jlong r = write_all(fd, iov, n, offset);
  free(iov);
  return r;
}

jint FN(DirectIoFile, nativeTruncate)(JNIEnv *env, jclass c, jint fd, jlong size) {
  return (jint) ERR(ftruncate(fd, size));
}

jint FN(DirectIoFile, nativeSync)(JNIEnv *env, jclass c, jint fd, jboolean dataOnly) {
  return (jint) ERR(dataOnly ? fdatasync(fd) : fsync(fd));
}

jobject FN(DirectIoFile, allocateDirectAligned)(JNIEnv *env, jclass c, jint size, jint align) {
  void *p = NULL;
  if (posix_memalign(&p, align < (jint) sizeof(void *) ? sizeof(void *) : align, size) != 0) {
    return NULL;
  }
  memset(p, 0, size);
  return (*env)->NewDirectByteBuffer(env, p, size);
}

jint FN(DirectIoFile, nativeSyncFileRangeAndWait)(JNIEnv *env, jclass c, jint fd, jlong offset,
                                                  jlong n) {
  return (jint) ERR(sync_file_range(fd, offset, n,
                                    SYNC_FILE_RANGE_WAIT_BEFORE | SYNC_FILE_RANGE_WRITE |
                                        SYNC_FILE_RANGE_WAIT_AFTER));
}

jint FN(DirectIoFile, nativeSyncFileRangeWithFlags)(JNIEnv *env, jclass c, jint fd, jlong offset,
                                                    jlong n, jint flags) {
  return (jint) ERR(sync_file_range(fd, offset, n, flags));
}

jint FN(DirectIoFile, nativePosixFadvise)(JNIEnv *env, jclass c, jint fd, jlong offset, jlong n,
                                          jint advice) {
  return -posix_fadvise(fd, offset, n, advice);
}

jint FN(DirectIoFile, nativePosixMadvise)(JNIEnv *env, jclass c, jobject b, jlong offset, jlong n,
                                          jint advice) {
  long page = sysconf(_SC_PAGESIZE);
  uintptr_t start = (uintptr_t) address(env, b) + offset;
  uintptr_t aligned = start & ~(uintptr_t) (page - 1);
  return -posix_madvise((void *) aligned, n + (start - aligned), advice);
}

jint FN(DirectIoFile, nativeFallocate)(JNIEnv *env, jclass c, jint fd, jlong offset, jlong len,
                                       jint mode) {
  return (jint) ERR(fallocate(fd, mode, offset, len));
}

/* ---- CpuPinning ---- */

jboolean FN(CpuPinning, pinToCores)(JNIEnv *env, jclass c, jintArray cores) {
  cpu_set_t set;
  CPU_ZERO(&set);
  jsize n = (*env)->GetArrayLength(env, cores);
  jint *a = (*env)->GetIntArrayElements(env, cores, NULL);
  for (jsize i = 0; i < n; i++) {
    if (a[i] >= 0 && a[i] < CPU_SETSIZE) CPU_SET(a[i], &set);
  }
  (*env)->ReleaseIntArrayElements(env, cores, a, JNI_ABORT);
  return sched_setaffinity(0, sizeof(set), &set) == 0;
}

jboolean FN(CpuPinning, pinToCore)(JNIEnv *env, jclass c, jint core) {
  cpu_set_t set;
  CPU_ZERO(&set);
  if (core < 0 || core >= CPU_SETSIZE) return JNI_FALSE;
  CPU_SET(core, &set);
  return sched_setaffinity(0, sizeof(set), &set) == 0;
}

jintArray FN(CpuPinning, getAvailableCores)(JNIEnv *env, jclass c) {
  cpu_set_t set;
  jint cores[CPU_SETSIZE];
  jsize n = 0;
  if (sched_getaffinity(getpid(), sizeof(set), &set) == 0) {
    for (int i = 0; i < CPU_SETSIZE; i++) {
      if (CPU_ISSET(i, &set)) cores[n++] = i;
    }
  }
  jintArray result = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, result, 0, n, cores);
  return result;
}

/* The core of an incoming socket is not known without the NIC's queue mapping: -1. */
jint FN(CpuPinning, getIncomingCoreForSocket)(JNIEnv *env, jclass c, jint port) {
  return -1;
}

jint FN(CpuPinning, setScheduling)(JNIEnv *env, jclass c, jint policy, jint priority) {
  struct sched_param param = {.sched_priority = priority};
  return (jint) ERR(sched_setscheduler(0, policy, &param));
}

jint FN(CpuPinning, setPriority)(JNIEnv *env, jclass c, jint priority) {
  return (jint) ERR(setpriority(PRIO_PROCESS, (id_t) syscall(SYS_gettid), priority));
}

jint FN(CpuPinning, trySetRTPriority)(JNIEnv *env, jclass c, jint policy, jint priority) {
  struct sched_param param = {.sched_priority = priority};
  if (priority < sched_get_priority_min(policy)) param.sched_priority = sched_get_priority_min(policy);
  if (priority > sched_get_priority_max(policy)) param.sched_priority = sched_get_priority_max(policy);
  return (jint) ERR(sched_setscheduler(0, policy, &param));
}

jint FN(CpuPinning, setNativeThreadName)(JNIEnv *env, jclass c, jstring name) {
  char shortName[16];
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  strncpy(shortName, s, 15);
  shortName[15] = 0;
  (*env)->ReleaseStringUTFChars(env, name, s);
  return -pthread_setname_np(pthread_self(), shortName);
}

/* JNI.CpuInfo, serialized by hand (proto2: varints, strings, unpacked repeated int32). */
static size_t put_varint(unsigned char *out, uint64_t v) {
  size_t n = 0;
  do {
    out[n++] = (v & 0x7f) | (v > 0x7f ? 0x80 : 0);
    v >>= 7;
  } while (v);
  return n;
}

static size_t put_string(unsigned char *out, int field, const char *s) {
  size_t len = strlen(s), n = put_varint(out, (field << 3) | 2);
  n += put_varint(out + n, len);
  memcpy(out + n, s, len);
  return n + len;
}

static long sysfs_cpu_value(int cpu, const char *what) {
  char path[128], buf[64];
  snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu%d/%s", cpu, what);
  return read_small_file(path, buf, sizeof(buf)) ? atol(buf) : -1;
}

static void cpuinfo_field(const char *key, char *value, size_t size) {
  char line[512];
  FILE *f = fopen("/proc/cpuinfo", "r");
  value[0] = 0;
  if (f == NULL) return;
  while (fgets(line, sizeof(line), f)) {
    char *colon = strchr(line, ':');
    if (colon && strncmp(line, key, strlen(key)) == 0) {
      char *v = colon + 1;
      while (*v == ' ' || *v == '\t') v++;
      v[strcspn(v, "\n")] = 0;
      snprintf(value, size, "%s", v);
      break;
    }
  }
  fclose(f);
}

jbyteArray FN(CpuPinning, getCpuTopologyBytes)(JNIEnv *env, jclass c) {
  int cpus = (int) sysconf(_SC_NPROCESSORS_CONF);
  if (cpus < 1) cpus = 1;
  long packages[CPU_SETSIZE];
  int sockets = 0, threads = 0;
  for (int i = 0; i < cpus && i < CPU_SETSIZE; i++) {
    long p = sysfs_cpu_value(i, "topology/physical_package_id");
    int known = 0;
    for (int k = 0; k < sockets; k++) known |= packages[k] == p;
    if (!known) packages[sockets++] = p;
  }
  char buf[256];
  /* threads per core: the CPUs listed as siblings of cpu0, e.g. "0,4" or "0-1" */
  if (read_small_file("/sys/devices/system/cpu/cpu0/topology/thread_siblings_list", buf,
                      sizeof(buf))) {
    for (char *tok = strtok(buf, ","); tok; tok = strtok(NULL, ",")) {
      char *dash = strchr(tok, '-');
      threads += dash ? atoi(dash + 1) - atoi(tok) + 1 : 1;
    }
  }
  if (threads < 1) threads = 1;
  if (sockets < 1) sockets = 1;
  char vendor[128], model[256];
  cpuinfo_field("vendor_id", vendor, sizeof(vendor));
  if (!vendor[0]) cpuinfo_field("CPU implementer", vendor, sizeof(vendor));
  cpuinfo_field("model name", model, sizeof(model));
  if (!model[0]) cpuinfo_field("CPU part", model, sizeof(model));

  unsigned char *out = malloc(1024 + (size_t) cpus * 12);
  size_t n = 0;
  n += put_varint(out + n, 1 << 3);
  n += put_varint(out + n, sockets);
  n += put_varint(out + n, 2 << 3);
  n += put_varint(out + n, cpus / sockets / threads > 0 ? cpus / sockets / threads : 1);
  n += put_varint(out + n, 3 << 3);
  n += put_varint(out + n, threads);
  n += put_string(out + n, 4, vendor);
  n += put_string(out + n, 5, model);
  for (int i = 0; i < cpus; i++) {
    long l3 = sysfs_cpu_value(i, "cache/index3/id");
    n += put_varint(out + n, 6 << 3);
    n += put_varint(out + n, l3 < 0 ? 0 : (uint64_t) l3);
  }
  jbyteArray result = (*env)->NewByteArray(env, (jsize) n);
  (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (jbyte *) out);
  free(out);
  return result;
}

/* ---- Pmem: no persistent memory on this machine ---- */

jboolean FN(Pmem, hasPmemSupport)(JNIEnv *env, jclass c) {
  return JNI_FALSE;
}

jboolean FN(Pmem, isPmem)(JNIEnv *env, jclass c, jobject b, jlong addr) {
  return JNI_FALSE;
}

static void persist_range(char *start, jlong len) {
  long page = sysconf(_SC_PAGESIZE);
  uintptr_t aligned = (uintptr_t) start & ~(uintptr_t) (page - 1);
  msync((void *) aligned, len + ((uintptr_t) start - aligned), MS_SYNC);
}

void FN(Pmem, drain)(JNIEnv *env, jclass c) {
  __sync_synchronize();
}

void FN(Pmem, persist)(JNIEnv *env, jclass c, jobject b, jlong addr, jlong len) {
  persist_range(address(env, b) + addr, len);
}

void FN(Pmem, putNoDrain)(JNIEnv *env, jclass c, jobject b, jlong addr, jobject src, jlong pos,
                          jlong len) {
  memcpy(address(env, b) + addr, address(env, src) + pos, len);
}

void FN(Pmem, putPersist)(JNIEnv *env, jclass c, jobject b, jlong addr, jobject src, jlong pos,
                          jlong len) {
  memcpy(address(env, b) + addr, address(env, src) + pos, len);
  persist_range(address(env, b) + addr, len);
}

/* ---- Bridge ---- */

/* What initializeBufferPool was given; shown on the status page. */
static int pool_initialized;
static char pool_description[512];

jlong FN(Bridge, getKernelClockTickRate)(JNIEnv *env, jclass c) {
  return sysconf(_SC_CLK_TCK);
}

void FN(Bridge, logToJournald)(JNIEnv *env, jclass c, jint severity, jstring message,
                               jstring subsystem, jstring version) {
  const char *m = (*env)->GetStringUTFChars(env, message, NULL);
  const char *s = (*env)->GetStringUTFChars(env, subsystem, NULL);
  const char *v = (*env)->GetStringUTFChars(env, version, NULL);
  syslog(LOG_USER | (severity & 7), "%s[%s]: %s", s, v, m);
  (*env)->ReleaseStringUTFChars(env, message, m);
  (*env)->ReleaseStringUTFChars(env, subsystem, s);
  (*env)->ReleaseStringUTFChars(env, version, v);
}

/*
 * intervalArg is "dmesg/<lines>" or "dmesg/<lines>/since=<milliseconds>": the kernel log from
 * journalctl. Empty when journalctl is not there.
 */
jstring FN(Bridge, getJournalctlContent)(JNIEnv *env, jclass c, jstring intervalArg,
                                         jboolean emitJson) {
  const char *arg = (*env)->GetStringUTFChars(env, intervalArg, NULL);
  long lines = 10000;
  long long sinceMs = 0;
  const char *slash = strchr(arg, '/');
  if (slash) lines = atol(slash + 1);
  const char *since = strstr(arg, "since=");
  if (since) sinceMs = atoll(since + 6);
  (*env)->ReleaseStringUTFChars(env, intervalArg, arg);
  char command[256], sinceArg[64] = "";
  if (sinceMs > 0) {
    snprintf(sinceArg, sizeof(sinceArg), " --since=@%lld.%03lld", sinceMs / 1000, sinceMs % 1000);
  }
  snprintf(command, sizeof(command), "journalctl -k --no-pager -q -n %ld%s%s 2>/dev/null", lines,
           sinceArg, emitJson ? " -o json" : "");
  size_t size = 0, capacity = 65536;
  char *out = malloc(capacity);
  FILE *p = popen(command, "r");
  if (p != NULL) {
    size_t r;
    while ((r = fread(out + size, 1, capacity - size - 1, p)) > 0) {
      size += r;
      if (capacity - size < 4096) out = realloc(out, capacity *= 2);
    }
    pclose(p);
  }
  out[size] = 0;
  jstring result = (*env)->NewStringUTF(env, out);
  free(out);
  return result;
}

jboolean FN(Bridge, isSystemdActive)(JNIEnv *env, jclass c) {
  return access("/run/systemd/system", F_OK) == 0;
}

/* The native side writes no log of its own here. */
void FN(Bridge, initializeLogging)(JNIEnv *env, jclass c, jstring path, jstring prefix,
                                   jboolean toStdout, jstring level, jint pid) {
}

/* The status page is rendered on request by getStatusPage; there is no server to set up. */
void FN(Bridge, setupStatusServer)(JNIEnv *env, jclass c) {
}

jstring FN(Bridge, getStatusPage)(JNIEnv *env, jclass c, jstring uri) {
  char page[2048];
  struct utsname u;
  uname(&u);
  snprintf(page, sizeof(page),
           "<html><body><h1>Bridge</h1><p>bridgejni stand-in, pid %d, %s %s</p>"
           "<p>Buffer pool: %s</p></body></html>",
           (int) getpid(), u.sysname, u.release,
           pool_initialized ? pool_description : "not initialized");
  return (*env)->NewStringUTF(env, page);
}

/* No native metrics: empty serializations. */
jbyteArray FN(Bridge, serializeMetricDescriptions)(JNIEnv *env, jclass c) {
  return (*env)->NewByteArray(env, 0);
}

jbyteArray FN(Bridge, serializeMetricStreams)(JNIEnv *env, jclass c, jobjectArray ignored) {
  return (*env)->NewByteArray(env, 0);
}

void FN(Bridge, initializeBufferPool)(JNIEnv *env, jclass c, jboolean hugePages,
                                      jstring hwProvider, jint bufSizeKiB, jint bufCount,
                                      jboolean disableMetrics) {
  const char *hw = (*env)->GetStringUTFChars(env, hwProvider, NULL);
  snprintf(pool_description, sizeof(pool_description),
           "hugePages=%d provider='%s' workerBufSizeKiB=%d workerBufCount=%d", hugePages, hw,
           bufSizeKiB, bufCount);
  (*env)->ReleaseStringUTFChars(env, hwProvider, hw);
  pool_initialized = 1;
}

void FN(Bridge, shutdownBufferPool)(JNIEnv *env, jclass c) {
  pool_initialized = 0;
}

/* TCP socket statistics from /proc/net/tcp and tcp6 (what the netlink sock_diag query gives):
 * cb.onSocketStatistics(local, remote, state, retransmits) per socket; false if none is readable. */
static void proc_address(const char *hex, int v6, char *out, size_t size) {
  unsigned char a[16];
  unsigned port = 0;
  int n = v6 ? 16 : 4;
  for (int i = 0; i < n / 4; i++) {
    unsigned w;
    sscanf(hex + 8 * i, "%8x", &w); /* each 32-bit word is in host byte order */
    memcpy(a + 4 * i, &w, 4);
  }
  sscanf(hex + 2 * n + 1, "%x", &port);
  char ip[64];
  inet_ntop(v6 ? AF_INET6 : AF_INET, a, ip, sizeof ip);
  snprintf(out, size, v6 ? "[%s]:%u" : "%s:%u", ip, port);
}

static jboolean tcp_statistics(JNIEnv *env, jobject cb, int onlyRetransmit) {
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onSocketStatistics",
                                    "(Ljava/lang/String;Ljava/lang/String;IJ)V");
  if (m == NULL) return JNI_FALSE;
  jboolean found = JNI_FALSE;
  const char *files[] = {"/proc/net/tcp", "/proc/net/tcp6"};
  for (int v6 = 0; v6 < 2; v6++) {
    FILE *f = fopen(files[v6], "r");
    if (f == NULL) continue;
    found = JNI_TRUE;
    char line[512], local[80], remote[80], l[64], r[64];
    unsigned st;
    unsigned long retransmits;
    fgets(line, sizeof line, f); /* header */
    while (fgets(line, sizeof line, f) != NULL) {
      if (sscanf(line, "%*s %63s %63s %x %*s %*s %lu", l, r, &st, &retransmits) != 4) continue;
      if (onlyRetransmit && retransmits == 0) continue;
      proc_address(l, v6, local, sizeof local);
      proc_address(r, v6, remote, sizeof remote);
      jstring js1 = (*env)->NewStringUTF(env, local), js2 = (*env)->NewStringUTF(env, remote);
      (*env)->CallVoidMethod(env, cb, m, js1, js2, (jint) st, (jlong) retransmits);
      (*env)->DeleteLocalRef(env, js1);
      (*env)->DeleteLocalRef(env, js2);
      if ((*env)->ExceptionCheck(env)) { fclose(f); return JNI_FALSE; }
    }
    fclose(f);
  }
  return found;
}

jboolean FN(Bridge, triggerNetlinkStatistics)(JNIEnv *env, jclass c, jobject cb) {
  return tcp_statistics(env, cb, 0);
}

jboolean FN(Bridge, triggerNetlinkStatisticsOnlyRetransmit)(JNIEnv *env, jclass c, jobject cb) {
  return tcp_statistics(env, cb, 1);
}

/* 14 little-endian longs in struct statvfs member order, the last three zero; null on failure. */
jbyteArray FN(Bridge, internalStatvfs)(JNIEnv *env, jclass c, jstring path) {
  struct statvfs s;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  int r = statvfs(p, &s);
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (r != 0) return NULL;
  uint64_t v[14] = {s.f_bsize, s.f_frsize, s.f_blocks, s.f_bfree, s.f_bavail, s.f_files,
                    s.f_ffree, s.f_favail, s.f_fsid, s.f_flag, s.f_namemax, 0, 0, 0};
  unsigned char out[14 * 8];
  for (int i = 0; i < 14; i++) {
    for (int k = 0; k < 8; k++) out[i * 8 + k] = (unsigned char) (v[i] >> (8 * k));
  }
  jbyteArray result = (*env)->NewByteArray(env, sizeof(out));
  (*env)->SetByteArrayRegion(env, result, 0, sizeof(out), (jbyte *) out);
  return result;
}

jstring FN(Bridge, getMachineUuid)(JNIEnv *env, jclass c) {
  char buf[128];
  return (*env)->NewStringUTF(env, read_small_file("/etc/machine-id", buf, sizeof(buf)) ? buf : "");
}

/* PRETTY_NAME of /etc/os-release, else the kernel's name and release. */
jstring FN(Bridge, getOsNameAndVersion)(JNIEnv *env, jclass c) {
  char line[512], name[512] = "";
  FILE *f = fopen("/etc/os-release", "r");
  if (f != NULL) {
    while (fgets(line, sizeof(line), f)) {
      if (strncmp(line, "PRETTY_NAME=", 12) == 0) {
        char *v = line + 12;
        v[strcspn(v, "\n")] = 0;
        if (*v == '"') v++;
        size_t len = strlen(v);
        if (len > 0 && v[len - 1] == '"') v[len - 1] = 0;
        snprintf(name, sizeof(name), "%s", v);
      }
    }
    fclose(f);
  }
  if (!name[0]) {
    struct utsname u;
    uname(&u);
    snprintf(name, sizeof(name), "%s %s", u.sysname, u.release);
  }
  return (*env)->NewStringUTF(env, name);
}

/* ---- com.peldavik.rdma.RdmaBridge: this machine has no RDMA (verbs) device, so the process never
 * reaches the INITIALIZED RDMA state and uses TCP. The calls answer as a transport without queue
 * pairs: starting a client or server fails, polls wait briefly and find nothing. ---- */

#define RDMA(name) JNICALL Java_com_peldavik_rdma_RdmaBridge_##name

static void no_rdma(JNIEnv *env) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                   "No RDMA (verbs) device on this host");
}

void RDMA(createAndStartClient)(JNIEnv *env, jclass c, jobjectArray ssl, jint threads) { no_rdma(env); }
void RDMA(stopClient)(JNIEnv *env, jclass c) {}
void RDMA(deleteClient)(JNIEnv *env, jclass c) {}
void RDMA(sendRequest)(JNIEnv *env, jclass c, jstring host, jint port, jint tc, jint sl, jint dscp,
                       jstring target, jint callId, jint prio, jboolean hasShard, jlong shard,
                       jobjectArray buffers, jintArray starts, jintArray sizes) { no_rdma(env); }
jboolean RDMA(getNextClientMessage)(JNIEnv *env, jclass c, jobject message, jint queue) {
  usleep(100000);
  return JNI_FALSE;
}
void RDMA(createAndStartServer)(JNIEnv *env, jclass c, jint threads) { no_rdma(env); }
void RDMA(initiateServerShutdown)(JNIEnv *env, jclass c) {}
jboolean RDMA(checkServerShutdownComplete)(JNIEnv *env, jclass c) { return JNI_TRUE; }
void RDMA(deleteServer)(JNIEnv *env, jclass c) {}
jint RDMA(getNextServerMessageBatch)(JNIEnv *env, jclass c, jobjectArray messages, jint queue) {
  usleep(100000);
  return 0;
}
jint RDMA(getNextServerSendCompletionBatch)(JNIEnv *env, jclass c, jobjectArray completions) { return 0; }
void RDMA(setTargetBlocked)(JNIEnv *env, jclass c, jstring target, jint prio, jboolean fifo, jboolean b) {}
jint RDMA(connectQueuePair)(JNIEnv *env, jclass c, jobject args, jobject response) { return 0; }
jintArray RDMA(getDeadQueuePairs)(JNIEnv *env, jclass c) { return (*env)->NewIntArray(env, 0); }
void RDMA(sendKeepAlives)(JNIEnv *env, jclass c) {}
