window.dispatchEvent(new Event("jalvalia-app-loaded"));
