/*
 * Handles the outcome of a Task that CastRemoteDisplayLocalService awaits: it passes a stopped or
 * failure message to the service, reports an error Status to the held callbacks on failure, then
 * passes null to another service method.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService zzci;

    zzaa(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zzci = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$6300(this.zzci, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$6300(this.zzci, "Unable to stop the remote display, result unsuccessful");
            // When get() yields null, the failure is reported only through the message, with no
            // error callback.
            if (this.zzci.zzbs.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.zzci.zzbs.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs on both paths, after the message and any error callback.
        CastRemoteDisplayLocalService.access$8400(this.zzci, null);
    }
}
