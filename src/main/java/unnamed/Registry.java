/*
 * Holds one shared Registry, created lazily on the first getInstance call through double-checked
 * locking on a volatile field.
 */
package unnamed;

import java.util.HashSet;

public class Registry {

    public static volatile Registry instance;

    public Registry(){

        new HashSet<>();
    }

    public static Registry getInstance(){

        if(instance == null){
            synchronized(Registry.class){
                if(instance == null){
                    instance = new Registry();
                }
            }
        }
        return instance;
    }
}
