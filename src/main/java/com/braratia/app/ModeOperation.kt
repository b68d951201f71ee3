/*
 * Lists the two operations, Run and Switch, that PendingOfflineAction records for a routine.
 */
package com.braratia.app

enum class ModeOperation { Run, Switch }
