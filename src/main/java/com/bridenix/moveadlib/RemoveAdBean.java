package com.bridenix.moveadlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoveAdBean {
  public HashMap<String, Integer> linkMap = new HashMap<String, Integer>();
  public int type;
  public String innerM3ULink;
  public String parentUrl;
  public List<TsAdInfo> removeList = new ArrayList<>();
  public String tsTime;
  public String maxCountUrl;

  /**
   * Picks the link directory seen most often. Ties go to the later entry in HashMap order, and an
   * empty map leaves maxCountUrl unchanged.
   */
  public void handleMaxCountUrl() {
    Set<Map.Entry<String, Integer>> entrySet = linkMap.entrySet();
    int tempCount = 1;
    for (Map.Entry<String, Integer> map : entrySet) {
      if (map.getValue() >= tempCount) {
        maxCountUrl = map.getKey();
        tempCount = map.getValue();
      }
    }
  }
}
