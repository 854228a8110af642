package com.cymeto.native_.printer

import kotlinx.coroutines.Deferred

/**
 * Suspends until this connect job completes.
 */
internal suspend fun Deferred<Unit>.awaitConnectJob() {
  // Rethrows the job's failure or cancellation in the caller.
  await()
}
