Feature: Tools

  Scenario: Device tools and TestProject from user steps
    When I ask the Android device tools
    And I ask the iOS device tools
    And I grab a frame with scrcpy
    And I start and stop the TestProject drivers
    And I open and close the app with computer vision
