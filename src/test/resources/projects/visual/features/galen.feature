Feature: Galen

  Scenario: The layout of the page
    When I navigate to "$Pages::url(visual.html)"
    Then I generate the final result for the layout described in "home"
    And I create a page dump of current page with name "dumped" using objects in objects.gspec

  Scenario: A broken layout
    When I navigate to "$Pages::url(visual.html)"
    Then I generate the final result for the layout described in "broken"
