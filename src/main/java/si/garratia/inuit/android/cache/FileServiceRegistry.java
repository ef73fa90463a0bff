/*
 * Holds the one registry that all FileService instances share; it is built from the first caller's
 * storage, wrapped in one FileRequestHandler. removeContext unregisters a context, and purgeStale
 * then shuts down that context's service.
 */
package si.garratia.inuit.android.cache;

import android.content.Context;

/**
 * Default registry.
 * 
 */
public class FileServiceRegistry extends ServiceRegistry<FileService, FileRequestHandler> {

	private static FileServiceRegistry instance;

	public static synchronized FileServiceRegistry getInstance(FileStorage diskCache, Context context) {
		if (instance == null) {
			instance = new FileServiceRegistry(diskCache, context.getApplicationContext());
		}
		return instance;
	}

	public static void removeContext(FileStorage diskCache, Context context) {
		getInstance(diskCache, context).unregister(context);
	}

	private FileServiceRegistry(FileStorage diskCache, Context context) {
		setRequestHandler(new FileRequestHandler(diskCache));
	}
}
