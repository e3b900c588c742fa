package unnamed;

import java.util.Iterator;
import java.util.Set;

public class ProviderCollector implements ComponentRegistrar {

    public ProviderCollector(Set<Component> components, Registry registry) {
        for (Iterator<Component> i = components.iterator(); i.hasNext(); ) {
            // Every element must be a ComponentEntry, or the cast throws ClassCastException.
            ComponentEntry component = (ComponentEntry) i.next();
            String componentName = component.name;
            String componentType = component.type;
            if (!i.hasNext()) break;
        }
    }
}
