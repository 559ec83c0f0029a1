Feature: Slow

  Scenario: A slower answer than the max response time
    Given I set the max response time at 1 seconds
    When I make a "GET" request to $Api::url(/slow)
