package udk.android.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.view.ViewConfiguration;

/**
 * device 관련 특징을 추출하거나, 점검하기 위한 method 를 제공한다.
 */
public class DeviceUtil {
    /**
     * device 의 memory 중 현재 사용중인 memory 를 확인.(byte).
     * @return 현재 사용중인 memory.
     */
    public static long getUsingJavaHeapMemory() {
        // Used is allocated minus free within the current heap, not the heap limit, so the value
        // shifts as the runtime grows or trims the heap.
        return getTotalJavaHeapMemory() - getAvailJavaHeapMemory();
    }

    /**
     * device 의 memory 중 현재 사용중인 memory 를 확인.(MB).
     * @return 현재 사용중인 memory.
     */
    public static long getUsingJavaHeapMemoryMB() {
        // Integer division truncates, so 1.9 MB in use reports 1.
        return getUsingJavaHeapMemory() / (1024 * 1024);
    }

    /**
     * device 의 allocated memory 를 확인.
     * @return allocated memory.
     */
    public static long getTotalJavaHeapMemory() {
        // totalMemory is the heap currently reserved, which can grow up to Runtime.maxMemory.
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * device 의 allocated memory 를 확인(MB).
     * @return allocated memory.
     */
    public static long getTotalJavaHeapMemoryMB() {
        return getTotalJavaHeapMemory() / (1024 * 1024);
    }

    /**
     * device 의 available current java heap memory.
     * @return 사용 가능한 memory.
     */
    public static long getAvailJavaHeapMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * device 의 available current java heap memory(MB).
     * @return 사용 가능한 memory.
     */
    public static long getAvailJavaHeapMemoryMB() {
        return getAvailJavaHeapMemory() / (1024 * 1024);
    }

    /**
     * 현재 device 의 total memory 를 확인(MB).
     * @param mContext 대상 Context(Activity).
     * @return total memory MB.
     */
    @SuppressLint("NewApi")
    public static long getTotalMemoryMBSDK16(final Context mContext) {
        return getTotalMemorySDK16(mContext) / (1024 * 1024);
    }

    /**
     * 현재 device 의 total memory 를 확인.
     * @param mContext 대상 Context(Activity).
     * @return total memory(byte).
     */
    @SuppressLint("NewApi")
    public static long getTotalMemorySDK16(final Context mContext) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // MemoryInfo.totalMem exists from API 16, hence the SDK16 suffix and the lint suppression.
        return mi.totalMem;
    }

    /**
     * 현재 device 의 using memory 를 확인(MB).
     * @param mContext 대상 Context(Activity).
     * @return using memory MB.
     */
    public static long getUsingMemoryMBSDK16(final Context mContext) {
        return getUsingMemorySDK16(mContext) / (1024 * 1024);
    }

    /**
     * 현재 device 의 using memory 를 확인.
     * @param mContext 대상 Context(Activity).
     * @return using memory(byte).
     */
    public static long getUsingMemorySDK16(final Context mContext) {
        // This is a device-wide figure, unlike the Java heap methods, which cover only this
        // process's heap.
        return getTotalMemorySDK16(mContext) - getAvailMemory(mContext);
    }

    /**
     * 현재 device 의 available memory 를 확인.
     * @param mContext 대상 Context(Activity).
     * @return available memory(byte).
     */
    public static long getAvailMemory(final Context mContext) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * 현재 device 의 available memory 를 확인(MB).
     * @param mContext 대상 Context(Activity).
     * @return available memory MB.
     */
    public static long getAvailMemoryMB(final Context mContext) {
        return getAvailMemory(mContext) / (1024 * 1024);
    }

    /**
     * 현재 device 의 사용 가능한 storage 용량을 BYTE 값으로 반환.
     * @param path 대상 폴더 path.
     * @return 현재 available storage.
     */
    @SuppressLint("NewApi")
    public static long getAvailableStorageSpace(final String path) {
        StatFs stat = null;

        stat = new StatFs(path);

        // The Long block getters require API 18. Available blocks count only space usable by
        // ordinary apps, which can be less than the free blocks. The long product avoids int
        // overflow: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * 현재 device 의 사용 가능한 storage 용량을 MB 값으로 반환.
     * @param path 대상 폴더 path.
     * @return 현재 available storage.
     */
    public static long getAvailableStorageSpaceMB(final String path) {
        return getAvailableStorageSpace(path) / (1024 * 1024);
    }

    /**
     * device 의 최대 힙 사용 가능 정도를 가져온다.
     * @param mContext 대상 Context(Activity).
     * @return 설정되어 있는 device memory class.
     */
    public static int getMemoryClass(final Context mContext) {
        // getMemoryClass is already in megabytes, unlike the byte-valued methods here.
        return ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * SDK 14이상 이용 가능. 하드웨어 메뉴키 존재 여부를 확인한다.
     * @param mContext 대상 Context(Activity).
     * @return 하드웨어 메뉴키가 있는 경우 true.
     */
    @SuppressLint("NewApi")
    public static boolean hasHardwareKeySDK14(final Context mContext) {
        ViewConfiguration config = ViewConfiguration.get(mContext);
        // Requires API 14.
        return config.hasPermanentMenuKey();
    }

    /**
     * 삼성 note10 구형 device 인지 검사한다.
     * @return 장비 확인 결과.
     */
    public static boolean isSamsungNote10old() {
        boolean result = false;
        final String[] target = new String[]{"SHV-E230", "SHW-M480", "GT-N80"};
        String temp = null;
        for (int i = 0; i < target.length; i++) {
            // Each prefix is tested against PRODUCT, then MODEL. The first match on either ends
            // the loop.
            temp = android.os.Build.PRODUCT;
            if (temp != null && temp.startsWith(target[i])) {
                result = true;
                break;
            }

            temp = android.os.Build.MODEL;
            if (temp != null && temp.startsWith(target[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 누크컬러 확인 method.
     * @return 확인 결과.
     */
    public static boolean isNookColor() {
        boolean result = false;
        // Both DEVICE and MANUFACTURER must match exactly, case included.
        if ("zoom2".equals(Build.DEVICE) && ("LogicPD".equals(Build.MANUFACTURER) || "BarnesAndNoble".equals(Build.MANUFACTURER))) {
            result = true;
        }

        return result;
    }

    /**
     * 현재 디바이스가 64bit 인지 체크 한다.
     * @return 64bit 인 경우 true.
     */
    public static boolean is64bit() {
        boolean is64bit = false;
        final String temp = System.getProperty("os.arch");
        // Any "64" in os.arch counts, e.g. "aarch64" or "x86_64".
        if (temp != null && temp.indexOf("64") >= 0) {
            is64bit = true;
        }

        return is64bit;
    }

    /**
     * 현재 디바이스가 MIPS 코어인지 체크 한다.
     * @return MIPS 코어인 경우 true.
     */
    public static boolean isMips() {
        boolean result = false;
        final String cpuAbi = android.os.Build.CPU_ABI;
        // CPU_ABI is only the primary ABI; a secondary ABI is not checked.
        if (cpuAbi != null && cpuAbi.toLowerCase().startsWith("mips")) {
            result = true;
        }

        return result;
    }

    /**
     * 현재 디바이스가 x86 코어인지 체크 한다.
     * @return x86 코어인 경우 true.
     */
    public static boolean isX86() {
        boolean result = false;
        final String cpuAbi = android.os.Build.CPU_ABI;
        // This is a prefix match, so "x86_64" also returns true.
        if (cpuAbi != null && cpuAbi.toLowerCase().startsWith("x86")) {
            result = true;
        }

        return result;
    }
}
