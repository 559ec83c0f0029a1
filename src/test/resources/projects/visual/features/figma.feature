Feature: Figma

  Scenario: The page against its Figma frame
    When I navigate to "$Pages::url(visual.html)"
    And I prepare the visual baseline
    And I download the Figma frame
    And I navigate to "$Pages::url(visual.html)"
    And I compare the page with the baseline in FIGMA mode
    And I save the visual checkout
