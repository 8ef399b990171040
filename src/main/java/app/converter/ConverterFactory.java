package app.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The Retrofit converter every ApiService client uses: replies are read into the XML forms of
 * com.welvidex.ebooklib.retrofit.XmlForm with Simple XML, through the served
 * SimpleXmlConverterFactory. (Retrofit's built-in converters still hand ResponseBody replies
 * through unread.)
 */
public final class ConverterFactory extends Converter.Factory {
    private final Converter.Factory xml = SimpleXmlConverterFactory.create();

    private ConverterFactory() {
    }

    public static ConverterFactory create() {
        return new ConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return xml.responseBodyConverter(type, annotations, retrofit);
    }
}
