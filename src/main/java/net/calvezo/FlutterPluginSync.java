/*
 * Holds pending Flutter method-channel result callbacks, grouped by a method id, until native code
 * has an answer. addCache queues a callback, and setResult later answers either all callbacks
 * queued under that id or only the oldest. Every list kept in the map is non-empty: addCache adds
 * right after creating one, and setResult removes the key once its list empties.
 */
package net.calvezo;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterPluginSync {
    final Map<String,List<MethodChannel.Result>> cache = new HashMap<String,List<MethodChannel.Result>>();
    public boolean isCalling(String methodId) {
        if (cache.containsKey(methodId)) {
            return true;
        }
        return false;
    }

    /**
     * With single set, a call for an id that is already pending is refused with false. Otherwise
     * the result is appended.
     */
    public boolean  addCache(String methodId, MethodChannel.Result result, boolean single)
    {
        // With single false, duplicates are allowed and each queued callback waits its turn.
        if (isCalling(methodId) && single) {
            return false;
        }

        List<MethodChannel.Result> results = cache.get(methodId);

        if (results == null) {
            results = new ArrayList<MethodChannel.Result>();

           cache.put(methodId,results);
        }

        results.add(result);

        return true;
    }

    public boolean setResult(String methodId,final Object result,boolean invokeAll)
    {
        List<MethodChannel.Result> results = cache.get(methodId);




        if (results != null && results.size() != 0)
        {
            if (invokeAll) {
                // A callback that throws is ignored, so the rest are still answered and the key is
                // still removed.
                for (MethodChannel.Result pending : results)
                {
                    try {
                        pending.success(result);
                    } catch (Exception e) {
                    }
                }

                cache.remove(methodId);
            }else {

                // Example: with two callbacks queued, the first call answers one and leaves one;
                // the second answers the last and removes the key.
                try {
                    results.get(0).success(result);
                }catch (Exception e){}
                results.remove(0);
                if (results.size()<1) {
                    cache.remove(methodId);
                }else {
                    cache.put(methodId,results);
                }
            }
            return true;
        }
        // False means nothing was pending for this id, so the result went nowhere.
        return false;
    }


}
