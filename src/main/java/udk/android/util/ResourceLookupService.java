/*
 * Looks up integer resource IDs by name through reflection on the app's generated R class.
 * getInstance lazily creates one shared instance. findResourceId caches the nested R class for
 * each resource type, so the class scan runs once per type and later calls read one static field.
 * Any failure is logged and rethrown as an Error.
 */
package udk.android.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ResourceLookupService {



	//	------------
	//	Static Field
	//	------------

	private static ResourceLookupService instance;

	/**
	 * Maps a type name such as "layout" to its nested R class. A type with no nested class is
	 * cached as null, so its lookups fail into the Error path.
	 */
	private Map<String, Class<?>> classCache;

	//	-----------
	//	Constructor
	//	-----------

	private ResourceLookupService() {

		classCache = new HashMap<String, Class<?>>();
	}


	//	---------------
	//	Private Method
	//	---------------

	private int findResourceId(Context context, String resourceType, String resourceName) {

		try {


			//	Search resource by
			//	reflection to R class.
			if (!classCache.containsKey(resourceType)) {

				// Works only when the package name from Context equals the Java package that holds
				// R; otherwise Class.forName throws.
				final Class<?> rClass = Class.forName(context.getPackageName() + ".R");

				Class<?> clazz = null;
				for (Class<?> c : rClass.getClasses()) {
					// Nested class names look like pkg.R$layout, and the part after $ is compared
					// with the type.
					if (c.getName().split("\\$")[1].equals(resourceType)) {
						clazz = c;
						break;
					}
				}

				classCache.put(resourceType, clazz);
			}

			final Class<?> r = classCache.get(resourceType);
			// Static fields ignore the receiver argument, so passing the class is enough.
			return r.getField(resourceName).getInt(r);
		}
		catch (Exception e) {

			LogUtil.e(e);
			// An Error is unchecked and escapes ordinary catch (Exception) blocks in callers.
			throw new Error("resource lookup failure", e);
		}
	}


	//	-------------
	//	Static Method
	//	-------------

	public static ResourceLookupService getInstance() {

		if (null == instance)
			instance = new ResourceLookupService();

		return instance;
	}


	//	--------------
	//	Public Method
	//	--------------

	public int drawable(Context context, String name) {

		return findResourceId(context, "drawable", name);
	}

	public int id(Context context, String name) {

		return findResourceId(context, "id", name);
	}

	public int layout(Context context, String name) {

		return findResourceId(context, "layout", name);
	}

	public int string(Context context, String name) {

		return findResourceId(context, "string", name);
	}


}
