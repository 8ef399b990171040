package udk.android.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 설정값 파일을 읽어들는 기능을 제공하는 class 이다.
 */
public class ConfigureFileManager {
    /**
     * ConfigureFileManager.
     * @param forwardClass 리소스를 찾을 기준 class.
     * @param relativePath 대상 file 의 상대 경로 위치.
     * @throws IOException 읽기 에러 등.
     */
    public ConfigureFileManager(final Class forwardClass, final String relativePath) throws IOException {
        // getResource returns null for a missing resource, so that case fails with
        // NullPointerException before anything is read.
        this(forwardClass.getResource(relativePath).getPath());
    }

    /**
     * ConfigureFileManager.
     * @param configFilePath 적용할 file 의 경로.
     * @throws IOException 읽기 에러 등.
     */
    public ConfigureFileManager(final String configFilePath) throws IOException {
        this(configFilePath, false);
    }

    /**
     * ConfigureFileManager.
     * @param configFilePath 적용할 file 의 경로.
     * @param forceCreate 파일이 없을때, 강제로 생성 할지 여부.
     * @throws IOException 읽기 에러 등.
     */
    public ConfigureFileManager(final String configFilePath, final boolean forceCreate) throws IOException {
        filePath = configFilePath;
        if (forceCreate) {
            FileUtil.touch(configFilePath);
        }
        properties = new HashMap();

        try {
            List tempList = IOUtil.readListFromTextFile(configFilePath);
            if (AssignChecker.isAssigned(tempList)) {
                for (int i = 0; i < tempList.size(); i++) {
                    final String line = ((String)tempList.get(i)).trim();
                    // Lines are trimmed first, so indented "#" lines are comments too.
                    // indexOf("=") > 0 drops lines without '=' and lines with an empty key.
                    if (!line.startsWith("#") && line.indexOf("=") > 0) {
                        // The line is split on the first '=' only, so values may contain '='. For
                        // "a = b=c" the key is "a" and the value "b=c". A repeated key keeps the
                        // last line's value.
                        final String key = line.substring(0, line.indexOf("="));
                        final String value = line.substring(line.indexOf("=") + 1);
                        properties.put(key.trim(), value.trim());
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * ConfigureFileManager.
     * @param stream 대상 stream.
     * @param encoding 읽을 문자열 인코딩.
     * @throws IOException 읽기 에러 등.
     */
    public ConfigureFileManager(final InputStream stream, final String encoding) throws IOException {
        properties = new HashMap();

        try {
            List tempList = IOUtil.readListFromInputStream(stream, encoding);
            if (AssignChecker.isAssigned(tempList)) {
                for (int i = 0; i < tempList.size(); i++) {
                    final String line = ((String)tempList.get(i)).trim();
                    // Same parsing rules as the file constructor.
                    if (!line.startsWith("#") && line.indexOf("=") > 0) {
                        final String key = line.substring(0, line.indexOf("="));
                        final String value = line.substring(line.indexOf("=") + 1);
                        properties.put(key.trim(), value.trim());
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * key 에 해당하는 boolean 값을 반환 한다. 없는 경우 false.
     * @param key 대상 설정 key.
     * @return 적용할 설정값.
     */
    public boolean getBoolean(final String key) {
        return getBoolean(key, false);
    }

    /**
     * key 에 해당하는 값을 반영해 boolean 으로 반환.
     * @param key 대상 설정 key.
     * @param defaultVal 정의되지 않을때 사용될 기본 default 값.
     * @return 적용할 설정값.
     */
    public boolean getBoolean(final String key, final boolean defaultVal) {
        boolean result = defaultVal;
        String temp = (String)properties.get(key);

        // Only "true" or "false", in any case, override the default. "yes", "1" or an empty value
        // return defaultVal.
        if ("true".equalsIgnoreCase(temp)) {
            result = true;
        } else if ("false".equalsIgnoreCase(temp)) {
            result = false;
        }

        return result;
    }

    /**
     * key 에 해당하는 값을 float 으로 반환.
     * @param key 대상 설정 key.
     * @return 적용할 설정값.
     */
    public float getFloat(final String key) {
        return getFloat(key, 0f);
    }

    /**
     * key 에 해당하는 값을 반영해 float 으로 반환.
     * @param key 대상 설정 key.
     * @param defaultVal 정의되지 않을때 사용될 기본 default 값.
     * @return 적용할 설정값.
     */
    public float getFloat(final String key, final float defaultVal) {
        float result = defaultVal;
        try {
            String temp = (String)properties.get(key);
            // A missing key passes null and the parse throws; that and malformed text both fall
            // back to defaultVal. Text such as "1e3" or "NaN" parses.
            result = Float.parseFloat(temp);
        } catch (Exception e) {
            result = defaultVal;
        }

        return result;
    }

    /**
     * key 에 해당하는 값을 int 에 담아 반환한다. 에러시 0 이 반환 된다.
     * @param key 적용할 key.
     * @return int 값.
     */
    public int getInt(final String key) {
        return getInt(key, 0);
    }

    /**
     * key 에 해당하는 값을 int 에 담아 반환한다.
     * @param key 적용할 key.
     * @param defaultVal 정의되지 않을때 사용될 기본 default 값.
     * @return int 값.
     */
    public int getInt(final String key, final int defaultVal) {
        int result = defaultVal;
        try {
            String temp = (String)properties.get(key);
            // Missing, decimal ("1.5") or out-of-int-range text returns defaultVal.
            result = Integer.parseInt(temp);
        } catch (Exception e) {
            result = defaultVal;
        }

        return result;
    }

    /**
     * key 에 해당하는 값을  long 에 담아 반환한다. 에러사 0 이 반환 된다.
     * @param key 적용할 key.
     * @return long 적용 설정값.
     */
    public long getLong(final String key) {
        return getLong(key, 0);
    }

    /**
     * key 에 해당하는 값을 long 에 담아 반환 한다.
     * @param key 적용할 key.
     * @param defaultVal 정의되지 않을때 사용될 기본 default 값.
     * @return long 적용 설정값.
     */
    public long getLong(final String key, final long defaultVal) {
        long result = defaultVal;
        try {
            String temp = (String)properties.get(key);
            result = Long.parseLong(temp);
        } catch (Exception e) {
            result = defaultVal;
        }

        return result;
    }

    /**
     * key 에 해당하는 값을 String 타입으로 변환하여 반환한다. 없는 경우 null.
     * @param key 적용할 key.
     * @return String 형 설정값.
     */
    public String getString(final String key) {
        return (String)properties.get(key);
    }

    /**
     * key 에 해당하는 값을 String 타입으로 변환하여 반환한다.
     * @param key 적용할 key.
     * @param temp 정의되지 않았을 때 사용될 기본 값.
     * @return String 형 설정값.
     */
    public String getString(final String key, final String temp) {
        String result = temp;
        String reserved = (String)properties.get(key);

        // The default applies only to an absent key. "key=" stores an empty string, which is
        // returned as is.
        if (reserved != null) {
            result = reserved;
        }

        return result;
    }

    /**
     * 설정값을 파일에 반영 한다.
     * @param encoding 적용할 파일 인코딩.
     * @throws IOException 설정값을 파일에 적용시 에러.
     */
    public void commit(final String encoding) throws IOException {
        // Nothing is written, and no error is raised, for an instance read from a stream.
        if (filePath == null) {
            return;
        } else {
            final File parentDir = new File(filePath).getParentFile();
            if (parentDir != null && (!parentDir.exists() || !parentDir.isDirectory())) {
                parentDir.mkdirs();
            }
            StringBuffer content = new StringBuffer();
            // HashMap order is arbitrary, so the file is rewritten in no fixed order. Comment
            // lines from the original file are not kept.
            Iterator iterator = properties.keySet().iterator();
            Object key = null;
            Object value = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = (Object)properties.get(key);
                content.append(key + "=" + value + "\n");
            }

            try {
                IOUtil.writeStringToFile(filePath, content.toString(), encoding);
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * 로딩된 설정값을 출력하는 문자열을 반환한다.
     * @return 설정값이 일람이 되어있는 String.
     */
    public String getConfigureInfo() {
        return VOSummaryUtil.getSummaryStr(properties);
    }

    /**
     * 설정값에 참여된 key 값을 iterator 로 반환한다.
     * @return 설정값에 참여된 key 값을 iterator.
     */
    public Iterator getKeys() {
        // The iterator is backed by the map, so adding a new key through update while iterating
        // fails fast.
        return properties.keySet().iterator();
    }

    /**
     * 설정값을 업데이트 한다.
     * @param key 업데이트할 key.
     * @param value 업데이트할 value.
     */
    public void update(final String key, final Object value) {
        // Values are stored as strings and the typed getters parse them later. A null value throws
        // here. Nothing reaches disk until commit.
        properties.put(key, value.toString());
    }

    private String filePath = null;
    private HashMap properties = null;
}
