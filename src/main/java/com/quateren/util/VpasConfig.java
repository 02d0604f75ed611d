/*
 * Holds configuration rows in three maps keyed by parameter name: one for the value, one for the
 * description and one for the type, stored as a decimal string. addRow fills all three maps and
 * removeRows clears all three together.
 */
package com.quateren.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class VpasConfig
{

    private HashMap nameValue;
    private HashMap nameDesc;
    private HashMap nameType;

    public VpasConfig()
    {
        nameValue = new HashMap();
        nameDesc = new HashMap();
        nameType = new HashMap();
    }

    /**
     * A repeated name replaces the earlier row in every map.
     */
    public void addRow(
        String PARAMNAME,
        String PARAMVALUE,
        String PARAMDESC,
        int PARAMTYPE)
    {
        nameValue.put(PARAMNAME, PARAMVALUE);
        nameDesc.put(PARAMNAME, PARAMDESC);
        nameType.put(PARAMNAME, String.valueOf(PARAMTYPE));
    }

    /**
     * Returns null for an unknown name.
     */
    public String getDesc(String name)
    {
        return (String) nameDesc.get(name);
    }

    public String getValue(String name)
    {
        return (String) nameValue.get(name);
    }

    /**
     * Builds a new list on each call, in HashMap iteration order, which is unspecified.
     */
    public ArrayList getAllNames()
    {

        Set set = nameValue.keySet();
        ArrayList names = new ArrayList();
        Iterator iter = set.iterator();
        while (iter.hasNext())
            names.add((String) iter.next());
        return names;
    }

    public void removeRows()
    {
        nameValue.clear();
        nameDesc.clear();
        nameType.clear();
    }
}
