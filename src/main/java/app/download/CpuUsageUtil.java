/*
 * Estimates CPU load from the aggregate line of /proc/stat, taking two samples from the same open
 * file and dividing the change in busy time by the change in total time. When the samples do not
 * differ, it falls back to the ratio since boot, and it returns 0 on an I/O failure.
 */
package app.download;

import java.io.IOException;
import java.io.RandomAccessFile;

import app.log.ErrorLogger;

/**
 * CPU 사용량을 알아오기 위한 유틸.
 */
public abstract class CpuUsageUtil
{
	/**
	 * /proc/stat을 두 번 읽어 CPU 사용 비율을 알려준다.
	 *
	 * @return	CPU 사용 비율. 실패하면 0.
	 */
	public static float getCpuUsage()
    {
        try
        {
            RandomAccessFile reader1 = new RandomAccessFile("/proc/stat", "r");
            String load = reader1.readLine();
            String[] toks = load.split(" ");

            // The aggregate line starts with "cpu" and two spaces, so splitting on single spaces
            // leaves an empty token at 1, putting user, nice and system at 2–4, idle at 5, and
            // iowait, irq and softirq at 6–8.
            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                  + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            reader1.seek(0);
            load = reader1.readLine();
            reader1.close();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                  + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // For example, busy rising by 30 and idle by 70 gives a total of 100 and a result of
            // 0.3.
            long total = (cpu2 + idle2) - (cpu1 + idle1);
            if (total == 0)
            {
                // 두 표본이 같으면 부팅 이후 누적값으로 비율을 구한다.
                return (cpu2 + idle2) == 0 ? 0f : (float)cpu2 / (cpu2 + idle2);
            }
            return (float)(cpu2 - cpu1) / total;
        }
        catch (IOException ex)
        {
            // The error is logged and execution falls through to the 0 return.
            ErrorLogger.log(ex);
        }
        
        return 0f;
    }
}
