/*
 * Carries a playlist scan's outcome: the ad type plus removal data such as segment counts per
 * parent URL and ad line ranges.
 */
package com.bridenix.moveadlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveAdBean {
  public HashMap<String, Integer> linkMap = new HashMap<String, Integer>();
  public int type;
  public String innerM3ULink;
  public String parentUrl;
  public List<TsAdInfo> removeList = new ArrayList<>();
  public String tsTime;
  public String maxCountUrl;

  /**
   * Picks the most frequent parent URL; on a tie the entry HashMap iterates later wins.
   */
  public void handleMaxCountUrl() {
    int maxCount = 1;
    for (Map.Entry<String, Integer> entry : linkMap.entrySet()) {
      if (entry.getValue() >= maxCount) {
        maxCountUrl = entry.getKey();
        maxCount = entry.getValue();
      }
    }
  }
}
