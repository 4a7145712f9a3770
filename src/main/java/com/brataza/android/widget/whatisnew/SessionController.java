package com.brataza.android.widget.whatisnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Maintains the set of current requests and keeps track of session-less requests
//
// Requests are tied to sessions based on their initiating request's start id. If that request's
// start id has already been terminated, a session-less request simply happens, but it is not
// included in a session.
//
public class SessionController {

    // Members
    private HashMap<Integer, Set<Integer>> _startIdRequestIdsMap;
    private HashMap<Integer, Integer> _requestIdStartIdMap;
    private List<Integer> _completedStartIds;
    private Integer _lastStartId;

    // Constructor
    public SessionController() {
        _startIdRequestIdsMap = new HashMap<Integer, Set<Integer>>();
        _requestIdStartIdMap = new HashMap<Integer, Integer>();
        _completedStartIds = new ArrayList<Integer>();
    }

    /**
     * Only the most recent start id is kept; earlier ones are reached only through their requests.
     */
    public void startSession(int startId) {
        _lastStartId = startId;
    }

    /**
     * Re-registering a request id moves its map entry but leaves the id in the old start id's set.
     */
    public void registerRequest(int requestId, int relatedStartId) {

        _requestIdStartIdMap.put(requestId, relatedStartId);
        Set<Integer> requestIds = _startIdRequestIdsMap.get(relatedStartId);
        if(requestIds == null) {
            requestIds = new HashSet<Integer>();
            _startIdRequestIdsMap.put(relatedStartId, requestIds);
        }
        requestIds.add(requestId);
    }

    /**
     * When the last request of a start id ends, that start id is queued as completed in order of
     * completion; unknown ids are ignored.
     */
    public void unregisterRequest(int requestId) {

        Integer startId = _requestIdStartIdMap.remove(requestId);
        if(startId != null) {
            Set<Integer> requestIds = _startIdRequestIdsMap.get(startId);
            if(requestIds != null) {
                requestIds.remove(requestId);
                if(requestIds.size() <= 0) {
                    _startIdRequestIdsMap.remove(startId);
                    _completedStartIds.add(startId);
                }
            }
        }
    }

    /**
     * Throws NullPointerException on unboxing if the request id was never registered or is already
     * unregistered.
     */
    public int getRelatedStartId(int requestId) {
        return _requestIdStartIdMap.get(requestId);
    }

    /**
     * The last start id alone counts as done only when no requests are left anywhere, since more
     * could still join it.
     */
    public boolean timeToTerminateSession() {

        boolean terminationTime = false;
        if(!_completedStartIds.isEmpty()) {
            int firstStartId = _completedStartIds.get(0);
            // Compares by value because firstStartId is an int; this throws if startSession was
            // never called.
            if(firstStartId != _lastStartId) {
                terminationTime = true;
            }
            else if(_completedStartIds.size() > 1)   // The last start id requests are complete, but more start ids are complete
            {
                terminationTime = true;
            }
            else if(_startIdRequestIdsMap.isEmpty()) // The only complete start id is the last one, and there are no more requests in the system
            {
                terminationTime = true;
            }
        }
        return terminationTime;
    }

    // Gets the oldest completed start Id to terminate.
    // Normally, start Ids correspond to requests completing, and the return value here will just be that start Id.
    // Using multiple consecutive invocations of this method is safe and provides start Ids for all completed requests.
    public int endSession() {

        int startId;
        if(!_completedStartIds.isEmpty()) {
            // Return any regular completed session unless all that remains is the last start session and there are outstanding requests
            startId = _completedStartIds.remove(0);
            // If the last start id comes first and others are queued, it stays queued and the next
            // one is returned instead.
            if(startId == _lastStartId && !_completedStartIds.isEmpty()) {
                startId = _completedStartIds.set(0, startId);
            }
        }
        else { // Failsafe catch for the case when termination is issued without any completed session
            // Returns the last start id when nothing has completed; this throws if no session was
            // ever started.
            startId = _lastStartId;
        }
        return startId;
    }
}
