/*
 * Models one node of a settings tree: it keeps a label, state flags and a list of SessionStore
 * children, and answers the ConfigNode and Activatable queries from those flags. activate and
 * deactivate drive flag(), while setActive drives isDone, so the two on/off states are separate.
 * getKeys asks each child for its default stream and gathers the ids it collects, addChild links a
 * child back to this node, and refreshChildren clears every child.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScanNode extends ConfigNode implements Activatable
{
    public String label;
    public ChangeListener filter;
    public boolean active;
    public boolean suppressed;
    public boolean locked;
    public boolean terminal;
    public boolean done;
    public int count;
    public boolean flagB;
    public int depth2;
  
    @Override
    public void activate()
    {
        active = true;
    }

    @Override
    public void deactivate()
    {
        active = false;
    }
    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public boolean flag()
    {
        return active;
    }

    @Override
    public ConfigNode getParent()
    {
        // Returns this node itself rather than an enclosing one, and only when it is terminal and
        // not suppressed; the device classes treat a non-null result as the node to activate.
        if (suppressed || !terminal)
            return  null;
            
        return this;
    }
    
    @Override
    public List<String> getKeys()
    {
        List list = new ArrayList();
        
        for(Iterator<SessionStore> i = children.iterator(); i.hasNext();)
        {
            SettingGroup setting = i.next().defaultStream();
            
            if(setting == null)
                continue;
            
            // A fresh map per child means an id found in two children appears twice in the
            // returned list.
            Map map = new HashMap();
            
            setting.collectIds(map);
            list.addAll(map.keySet());
        }
        
        return list;
    }
    
    public boolean isDone()
    {
        return done;
    }
    
    public void setActive(boolean b)
    {
        done = b;
    }
    
    /**
     * Adds a child node to this ScanNode.
     * <p>
     * If the provided node is not already present in the children list,
     * it is added and given this node and the current label via putBlock.
     *
     * @param node the node to add
     */
    public void addChild(SessionStore node)
    {
        if(children.contains(node))
            return;
        
        children.add(node);
        node.putBlock(this, getLabel());
    }
    
    public void setFilter(ChangeListener l)
    {
        filter = l;
    }
  
    public void setSuppressed(boolean b)
    {
        suppressed = b;
    }
    
    public boolean isSuppressed()
    {
        return suppressed;
    }
    
    public List<SessionStore> children = new ArrayList();
    
    public void refreshChildren()
    {
        // children is public and may be reassigned to null, hence the check; an empty list does
        // nothing.
        if(children == null)
            return;
        
        for(Iterator<SessionStore> i = children.iterator(); i.hasNext();) 
            i.next().clear();
    }
}
