/*
 * Stand-in for androidx.camera (CameraX), which no registry serves: only the members this app calls.
 * Use cases bound together, sharing one view port.
 */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {

    public final List<Preview> useCases;
    public final ViewPort viewPort;

    private UseCaseGroup(List<Preview> useCases, ViewPort viewPort) {
        this.useCases = useCases;
        this.viewPort = viewPort;
    }

    public static final class Builder {
        private final List<Preview> useCases = new ArrayList<>();
        private ViewPort viewPort;

        /**
         * This stub accepts only Preview, whereas CameraX's builder takes any UseCase.
         */
        public Builder addUseCase(Preview useCase) {
            useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(ViewPort viewPort) {
            this.viewPort = viewPort;
            return this;
        }

        public UseCaseGroup build() {
            return new UseCaseGroup(useCases, viewPort);
        }
    }
}
