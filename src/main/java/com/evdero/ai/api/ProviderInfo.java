package com.evdero.ai.api;

/**
 * The LLM providers that the Preferences pane offers.
 */
public class ProviderInfo {

    /**
     * The provider's default base URL, or "" for an unknown name.
     */
    public static String getDefaultBaseUrl(String provider) {
        return switch (provider) {
            case "OpenAI" -> "https://api.openai.com/v1";
            case "DeepSeek" -> "https://api.deepseek.com";
            case "Ollama" -> "http://localhost:11434/v1";
            default -> "";
        };
    }
}
