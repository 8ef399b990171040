package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a field composed of a name and properties.
 *
 * <p>
 * Properties are annotations stored by their annotation type.
 *
 * 필드 이름과 어노테이션 특성들을 담고있는 클래스.
 */
public final class FieldDescriptor {

    public static Builder builder(String name) { //필드 디스크립터를 만드는 빌더 생성
        return new Builder(name);
    }

    /**
     * A descriptor with no properties; every getProperty call on it returns null.
     */
    public static FieldDescriptor of(String name) {
        //Collections.emptyMap()는 아무것도 가리키지 않는 불변의 Map 객체이다. immutable(불변)이기 때문에 (put, remove 등의) 값 변경이 불가능하다.
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    /**
     * Builder for {@link FieldDescriptor}.
     */
    public static final class Builder {

        private final String name;

        /**
         * Created only on the first addProperty, so a builder with no properties allocates no map.
         */
        private Map<Class<?>, Object> properties = null;

        Builder(String name) {
            this.name = name;
        }

        /**
         * Adds a property to the descriptor.
         */
        public Builder addProperty(Annotation annotation) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // Keyed by annotation type, so a second annotation of the same type replaces the
            // first.
            properties.put(annotation.annotationType(), annotation);
            return this;
        }

        public FieldDescriptor build() {
            // The map is copied, so later addProperty calls on this builder never change an
            // already built descriptor.
            return new FieldDescriptor(name,
                    properties == null
                        ? Collections.<Class<?>, Object>emptyMap()
                        : Collections.unmodifiableMap(new HashMap<>(properties)));
        }
    }

    private final String name;

    private final Map<Class<?>, Object> properties;

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Returns the name of the field. == name 변수값 반환하는 getter
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the property this field has, or null.
     */
    public <T extends Annotation> T getProperty(Class<T> annotationType) {
        // Null when no annotation of that type was added.
        return (T) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) { //객체 타입 확인 o가 FieldDescriptor가 아닐경우
            return false;
        }
        FieldDescriptor that = (FieldDescriptor) o;
        //equals 메서드 두개를 비교해서 둘다 만족할 경우로 값을 반환
        return this.name.equals(that.name) && this.properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        // Uses the same name and properties as equals; name must be non-null, as both dereference
        // it.
        return name.hashCode() * (int) 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + "}";
    }
}
