package org.example.service;

import org.wso2.msf4j.MicroservicesRunner;

/**
 * Main application class.
 */
public class Application {
    /**
     * Entry point; one UsageInfoService instance handles every request under the /test path.
     */
    public static void main(String[] args) {

        // Deploys the usage service and starts the microservice runner.
        new MicroservicesRunner()
                .deploy(new UsageInfoService())
                .start();
    }
}
